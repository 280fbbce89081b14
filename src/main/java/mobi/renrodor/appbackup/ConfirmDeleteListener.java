/*
 * Positive-button handler of the single-item delete confirmation. It rechecks storage and deletes
 * the item's APK. Only when deletion succeeds does it drop the item from the layout's adapter and
 * ask the callbacks to refresh.
 */
package mobi.renrodor.appbackup;

import android.content.DialogInterface;

import mobi.renrodor.common.app.ApkUtils;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {

	final ItemMenuListener menuListener;

	ConfirmDeleteListener(ItemMenuListener listener) {
		this.menuListener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (!AppBackupUtils.isStorageWritable(menuListener.context)) {
			AppBackupUtils.showSdCardNotMountedToast(menuListener.context);
		} else {
			if (ApkUtils.deleteApkFile(menuListener.context, menuListener.item,
					IconCache.getDefaultIcon(menuListener.context))) {
				if (menuListener.layout.apkAdapter != null) {
					menuListener.layout.apkAdapter
							.removeItem(menuListener.item);
				}
				if (menuListener.layout.callbacks != null) {
					menuListener.layout.callbacks.onRefresh();
				}
			}
		}
	}

}

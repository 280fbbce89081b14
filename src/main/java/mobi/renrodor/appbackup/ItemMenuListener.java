/*
 * Handles a tap in the long-press item dialog built by ArchivedLayout, turning the tapped index
 * into an action on one AppInfo.
 */
package mobi.renrodor.appbackup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import mobi.renrodor.common.app.AppInfo;
import mobi.renrodor.common.app.ApkUtils;
import mobi.elrora.appbackuppro.R;

class ItemMenuListener implements DialogInterface.OnClickListener {

	final ArchivedLayout layout;
	final Context context;
	final AppInfo item;

	ItemMenuListener(ArchivedLayout layout, Context context, AppInfo item) {
		this.layout = layout;
		this.context = context;
		this.item = item;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is the index into restore_long_click_list; indexes 0, 2 and 3 first check for
		// writable storage and show a toast when it is missing.
		switch (which) {
		// Install
		case 0:
			if (!AppBackupUtils.isStorageWritable(context)) {
				AppBackupUtils.showSdCardNotMountedToast(context);
			} else {
				ApkUtils.installOrOpen(context, item);
			}
			break;
		// Show info
		case 1:
			if (item != null) {
				layout.showAppInfo(context, item);
			}
			break;
		// Delete
		case 2:
			// Deletion waits for a second confirmation, whose Yes button runs
			// ConfirmDeleteListener with this listener's layout, context and item.
			if (!AppBackupUtils.isStorageWritable(context)) {
				AppBackupUtils.showSdCardNotMountedToast(context);
			} else {
				new AlertDialog.Builder(context)
						.setTitle(R.string.delete_confirm_title)
						.setMessage(R.string.delete_app_confirm_msg)
						.setPositiveButton(R.string.yes,
								new ConfirmDeleteListener(this))
						.setNegativeButton(R.string.no,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
									}
								}).show();
			}
			break;
		// Send
		case 3:
			if (!AppBackupUtils.isStorageWritable(context)) {
				AppBackupUtils.showSdCardNotMountedToast(context);
			} else if (item.isProtected()) {
				AppBackupUtils.showToastRes(context,
						R.string.protected_app_cannot_send, Toast.LENGTH_SHORT);
			} else {
				AppBackupUtils.sendEmailWithAttachment(context, null,
						item.getLabel(),
						context.getString(R.string.attached),
						item.getFilePath(),
						"application/vnd.android.package-archive");
			}
			break;
		// Indexes 4 and 5 run without the storage check.
		case 4:
			AppBackupUtils.shareApp(context, item);
			break;
		case 5:
			ApkUtils.openStoreLink(context, item.getPackageName());
			break;
		default:
			break;
		}
	}
}

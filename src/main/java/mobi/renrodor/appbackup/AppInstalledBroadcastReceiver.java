/*
 * Reacts to package-installed broadcasts: when auto backup is on, it starts AutoBackupService with
 * the installed package's data URI. When the per-app setting is also on, the service starts only
 * for package names found in AppUtils.loadAppList.
 */
package mobi.renrodor.appbackup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import mobi.renrodor.common.app.AppUtils;

public class AppInstalledBroadcastReceiver extends BroadcastReceiver {
	
	public AppInstalledBroadcastReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			// app has been installed
			if (SettingActivity.isAutoBackupEnabled(context)) {
				AppBackupUtils.noOp("auto backup");
				if (SettingActivity.isAutoBackupAppsEnabled(context)) {
					// The data URI has the form package:name, so its scheme-specific part is the
					// package name.
					String packageName = intent.getData().getEncodedSchemeSpecificPart();
					AppLog.logInfo("packageName=" + packageName);
					
					if (!AppUtils.loadAppList(context).contains(packageName)) {
						AppLog.logInfo("not auto backup" + packageName);
						return;
					}
				}
				
				Intent serviceIntent = new Intent(context, AutoBackupService.class);
				serviceIntent.setAction(Intent.ACTION_PACKAGE_ADDED);
				serviceIntent.setData(intent.getData());
				context.startService(serviceIntent);
				
			}
		}
	}
}

package mobi.renrodor.appbackup;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import mobi.renrodor.common.app.AppInfo;
import mobi.renrodor.common.app.ApkUtils;
import mobi.elrora.appbackuppro.R;

// Background backup service
// Whenever a package installed, this service start to backup it
public class AutoBackupService extends IntentService {

    public AutoBackupService() {
        super(AutoBackupService.class.getName());
    }


    /**
     * The package name is the scheme-specific part of the "package:<name>" data URI, so the intent
     * must carry a data URI.
     */
    private String getPackageName(Intent intent) {
        Uri data = intent.getData();
        return data.getEncodedSchemeSpecificPart();
    }

    public void handlePackageAdded(Intent intent) {
        String packageName = getPackageName(intent);
        // When storage is not writable, the package is only queued in PendingAppStore and no
        // backup is tried now.
        if (!AppBackupUtils.isStorageWritable(this)) {
            PendingAppStore.addPendingPackage(this, packageName);
            return;
        }
        try {
            AppInfo app = ApkUtils.getInstalledAppInfo(this, packageName, IconCache.getDefaultIcon(this));
            boolean success = ApkUtils.backupApp(
                    this, app,
                    SettingActivity.getBackupPath(this),
                    SettingActivity.shouldOverrideOldVersion(this),
                    SettingActivity.getMaxVersionsToKeep(this),
                    IconCache.getDefaultIcon(this));
            // The broadcast and the notification follow only a successful backup. A failed backup
            // or a caught exception reports nothing.
            if (success) {
                Intent autoBkupDoneIntent = new Intent();
                autoBkupDoneIntent.setAction("mobi.infolife.appbackup.action.AUTO_BACKUP_DONE");
                // The done broadcast names the package in the same "package:" URI form it arrived
                // in.
                autoBkupDoneIntent.setData(Uri.parse("package:"+packageName));
                sendBroadcast(autoBkupDoneIntent);
                showBackupNotification(app.getLabel());
            }
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			System.gc();
		}
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents and intents without an action are ignored. Any action other than
        // ACTION_PACKAGE_ADDED does nothing.
        if (intent == null || intent.getAction() == null)
            return;
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED))
            handlePackageAdded(intent);
    }


    private void showBackupNotification(String appName) {
        if (SettingActivity.isAutoBackupNotifyEnabled(this)) {
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            Intent intent = new Intent(this, NewAppBackupActivity.class);
            Notification.Builder nBuilder = new Notification.Builder(this);
            /* Sets the small icon for the ticker */
            nBuilder.setSmallIcon(R.drawable.notify_icon);
            nBuilder.setWhen(System.currentTimeMillis());
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
            nBuilder.setContentIntent(pendingIntent);
            nBuilder.setContentTitle(getText(R.string.auto_backup_notify_title) + " " + appName);
            String content = getString(R.string.auto_backup_notify_msg) + " \""
                    + getString(mobi.renrodor.advertise.R.string.app_name);
            nBuilder.setContentText(content);
            // The notification is posted with the fixed id 0, so each auto-backup notification
            // replaces the previous one instead of stacking.
            Notification nc = nBuilder.getNotification();
            /* Create the notification to be shown */
            notificationManager.notify(0, nc);
        }
    }
}

/*
 * Tests automatic backup on install from end to end: fake packages are installed, a package-added
 * broadcast is handed to the manifest's receivers, and whatever service they start is run on the
 * test thread. Results are read from files in the backup folder, from AUTO_BACKUP_DONE broadcasts
 * and from posted notifications. settings() fixes three preferences and a white list holding only
 * com.example.two before each test's installs. The last test opens the main screen and checks that
 * its restore tab picks up new backups while it stays open.
 */
package mobi.renrodor.appbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import mobi.renrodor.common.app.AppInfo;
import mobi.renrodor.common.app.TestApps;

@RunWith(RobolectricTestRunner.class)
public class AutoBackupServiceTest {
    /**
     * Broadcast sent once per backed-up package; its data URI carries the package name.
     */
    private static final String DONE = "mobi.infolife.appbackup.action.AUTO_BACKUP_DONE";
    private Application app;
    private File backupDir;

    @Before
    public void setUp() throws Exception {
        TestApps.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        // Storage starts mounted so backups can be written; one test unmounts it afterwards.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        backupDir = new File(SettingActivity.getBackupPath(app));
        File work = app.getCacheDir();
        // Both packages get version code 2, which is why every expected backup name ends in
        // _2.apk.
        for (String name : new String[] {"one", "two"}) {
            File apk = TestApps.makeApk(work, "com.example." + name, 2, "2.0", "App " + name);
            TestApps.install(app, apk, apk.getPath());
        }
    }

    /**
     * As the tests show, the first flag turns auto backup on, the second limits it to the white
     * list and the third controls the notification; commit() writes synchronously, so the
     * receivers see the values at once.
     */
    private void settings(boolean autoBackup, boolean selectedOnly, boolean notify) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("setting_auto_backup", autoBackup)
                .putBoolean("setting_auto_backup_apps", selectedOnly)
                .putBoolean("setting_auto_backup_notify", notify)
                .putString("white_list", "com.example.two").commit();
    }

    /**
     * Hands the package-added broadcast to the receivers the manifest declares for it (Robolectric
     * registers them without their data scheme) and runs the service on what they started.
     */
    private Intent installed(String packageName) throws Exception {
        // The package name sits in the URI's scheme-specific part, as in a real package-added
        // broadcast.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName));
        // Each matching receiver is created by class name and called directly instead of through
        // broadcast dispatch.
        for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(added, 0)) {
            ((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(app, added);
        }
        // null means no receiver started a service, which tests assert to show an install was
        // ignored.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            // onHandleIntent runs on the test thread, so the backup has finished when this
            // returns.
            Robolectric.buildService(AutoBackupService.class, started).create().get().onHandleIntent(started);
        }
        return started;
    }

    private List<String> backups() {
        String[] names = backupDir.list();
        // list() gives null while the folder does not exist yet; that counts as no backups.
        return names == null ? new ArrayList<String>() : Arrays.asList(names);
    }

    private List<String> doneFor() {
        List<String> result = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // The package name is read back from each DONE broadcast's data URI.
            if (DONE.equals(i.getAction())) result.add(i.getData().getEncodedSchemeSpecificPart());
        }
        return result;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void installedAppIsBackedUpAnnouncedAndNotified() throws Exception {
        settings(true, false, true);
        Intent started = installed("com.example.one");

        assertEquals(AutoBackupService.class.getName(), started.getComponent().getClassName());
        assertEquals(Arrays.asList("com.example.one_2.apk"), backups());
        assertEquals(Arrays.asList("com.example.one"), doneFor());
        Notification n = notifications().get(0);
        assertEquals("Backed up: App one", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Backed up automatically by \"App Backup & Restore\"",
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification must open NewAppBackupActivity.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(NewAppBackupActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void onlyPickedAppsWithSelectedOnlyAndNoNotificationWhenOff() throws Exception {
        settings(true, true, false);
        // com.example.one is not on the white list, so no service is started.
        assertNull(installed("com.example.one"));
        installed("com.example.two");

        assertEquals(Arrays.asList("com.example.two_2.apk"), backups());
        assertEquals(Arrays.asList("com.example.two"), doneFor());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void nothingWhenAutoBackupIsOff() throws Exception {
        settings(false, false, true);
        // With the feature off, the receiver starts nothing.
        assertNull(installed("com.example.two"));
        assertTrue(backups().isEmpty());
    }

    @Test
    public void unwritableStorageKeepsThePackagePending() throws Exception {
        settings(true, false, true);
        // Unmounted after settings, so the receivers still run but nothing can be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        installed("com.example.one");
        installed("com.example.two");

        assertTrue(backups().isEmpty());
        // No DONE broadcast either; both packages are kept in the pending_apps set instead of
        // being dropped.
        assertTrue(doneFor().isEmpty());
        assertEquals(new HashSet<>(Arrays.asList("com.example.one", "com.example.two")),
                app.getSharedPreferences("pending_apps", Context.MODE_PRIVATE).getStringSet("packages", null));
    }

    private static List<String> restoreLabels(NewAppBackupActivity activity) {
        // The list's adapter wraps another for its headers, so the inner one is unwrapped to count
        // only app rows.
        ListView list = MainScreenFixture.awaitList(activity, 1);
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) labels.add(((AppInfo) rows.getItem(i)).getLabel());
        return labels;
    }

    @Test
    public void openMainScreenListsTheNewBackupInItsRestoreTab() throws Exception {
        settings(true, false, false);
        installed("com.example.one");
        // Device setup and both storage permissions are in place before the activity is built.
        MainScreenFixture.prepareDevice(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // Started with the app's launch intent, as a tap in the launcher would.
        ActivityController<NewAppBackupActivity> controller = Robolectric.buildActivity(NewAppBackupActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        try {
            assertEquals(Arrays.asList("App one"), restoreLabels(controller.get()));
            installed("com.example.two");
            // Polls up to 1000 pauses for the second backup to show up on the screen that is
            // already open.
            for (int i = 0; i < 1000 && restoreLabels(controller.get()).size() < 2; i++) MainScreenFixture.pause();
            assertEquals(Arrays.asList("App one", "App two"), restoreLabels(controller.get()));
        } finally {
            // The lifecycle is torn down even when an assertion fails, so the activity does not
            // outlive the test.
            controller.pause().stop().destroy();
        }
    }
}

/*
 * Drives the main screen, NewAppBackupActivity, as the launcher starts it. Every test starts from
 * MainScreenFixture's prepared device with storage permission granted. Most tests then install the
 * fixture's apps, or apps and backups, and launch. The helpers share the fields app, controller
 * and activity. They advance the main looper and wait through MainScreenFixture.awaitList, then
 * read rows as AppInfo items, tap or long-press them, pick options-menu items, and check the
 * dialogs, toasts and started intents that result. launch() destroys any earlier activity, so each
 * test has at most one live screen, and tearDown destroys the last one.
 */
package mobi.renrodor.appbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import mobi.elrora.appbackuppro.R;
import mobi.elrora.wifitransfer.ScanActivity;
import mobi.renrodor.appbackup.ads.ExitAdDialog;
import mobi.renrodor.appbackup.ads.MoveAppDialog;
import mobi.renrodor.appbackup.backup.BackupDialog;
import mobi.renrodor.appbackup.virusScan.CloudScanActivity;
import mobi.renrodor.common.app.AppInfo;
import mobi.renrodor.common.app.TestApps;
import storage.volume.StorageVolume;
import storage.volume.VolumeManager;
import storage.volume.VolumeManagerFactory;

/**
 * The main screen started as the app's launcher activity, on MainScreenFixture's apps and backups.
 */
@RunWith(RobolectricTestRunner.class)
public class NewAppBackupActivityTest {
    /**
     * Granted in setUp for every test, and denied again by the permission test.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    private Application app;
    private ActivityController<NewAppBackupActivity> controller;
    private NewAppBackupActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MainScreenFixture.prepareDevice(app);
        shadowOf(app).grantPermissions(STORAGE);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * The looper is idled after the click, so work the button posts to the main thread has run
     * before the caller asserts.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NewAppBackupActivity launch() {
        // Destroying the previous activity first lets a test relaunch mid-way and see how
        // preferences and prompts behave on a second start.
        if (controller != null) controller.pause().stop().destroy();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(NewAppBackupActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    /**
     * Waits with the same 50 ms looper step and 20 ms sleep as awaitList, up to 1000 rounds. The
     * closing assertTrue fails without a message if the condition never became true.
     */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            MainScreenFixture.pause();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Waits for the tab to load. It then reads the wrapped adapter, so header and footer views are
     * never in the list, and every data item must be an AppInfo.
     */
    private List<AppInfo> items(int tab) {
        ListView list = MainScreenFixture.awaitList(activity, tab);
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
        List<AppInfo> items = new ArrayList<>();
        for (int i = 0; i < adapter.getWrappedAdapter().getCount(); i++) {
            items.add((AppInfo) adapter.getWrappedAdapter().getItem(i));
        }
        return items;
    }

    private List<String> labels(int tab) {
        List<String> labels = new ArrayList<>();
        for (AppInfo info : items(tab)) labels.add(info.getLabel());
        return labels;
    }

    /**
     * Returns the first row whose label matches exactly. If no row matches, it fails with the
     * label in the message.
     */
    private AppInfo item(int tab, String label) {
        for (AppInfo info : items(tab)) {
            if (info.getLabel().equals(label)) return info;
        }
        throw new AssertionError(label + " is not listed");
    }

    /** The row's position in the ListView, past its header. */
    private int position(int tab, String label) {
        // Assumes one header view. If Alpha is the first row, indexOf gives 0 and the ListView
        // position is 1. Both calls reload the items, so the row is looked up against the current
        // list.
        return 1 + items(tab).indexOf(item(tab, label));
    }

    private void tap(int tab, String label) {
        ListView list = MainScreenFixture.awaitList(activity, tab);
        int position = position(tab, label);
        // Passes no row view and id 0, so the click depends only on the position, counted past the
        // header.
        list.performItemClick(null, position, 0);
    }

    /** Long-presses the row and picks the menu item. */
    private void longPress(int tab, String label, int which) {
        ListView list = MainScreenFixture.awaitList(activity, tab);
        // Calls the long-click listener directly instead of going through touch handling. The menu
        // it opens is the latest AlertDialog, and which is the index of the item picked in it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position(tab, label), 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted() {
        // Removes and returns one started intent, or null when none is left. Each call uses one
        // up, which is how tests prove that nothing else was started.
        return shadowOf(app).getNextStartedActivity();
    }

    private static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private String rowText(int tab, String label) {
        ListView list = MainScreenFixture.awaitList(activity, tab);
        // The full adapter is used here, so the header-inclusive position from position() picks
        // the right data row.
        return texts(list.getAdapter().getView(position(tab, label), null, list));
    }

    /**
     * Unlike the printout in MainScreenStart, every TextView adds its text and one space whatever
     * its visibility, so a tab strip with two labels reads "Backup Restore ".
     */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + " ";
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    private android.view.Menu optionsMenu() {
        // Reads the activity's private optionsMenu field by reflection. It is null until the
        // activity has built its menu, which setup() has already done.
        return org.robolectric.util.ReflectionHelpers.getField(activity, "optionsMenu");
    }

    private void selectMenuItem(int id) {
        MenuItem item = optionsMenu().findItem(id);
        // The item is handed to the activity's handler directly, and the looper is then idled so
        // any dialog or intent it posts is in place.
        activity.onOptionsItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstLaunchMakesTheFolderListsBothTabsShowsTheAdAndServesOn7080() throws Exception {
        // Apps but no backups, so the restore tab must fall back to its empty-state text.
        MainScreenFixture.installApps(app);
        launch();

        File folder = MainScreenFixture.backupDir();
        assertTrue(folder.isDirectory());
        assertEquals(folder.getPath(), SettingActivity.getBackupPath(app));
        assertEquals("Backup Restore ", texts(activity.findViewById(R.id.indicator)));
        // The list holds the app under test as well, since it is installed too, and the order is
        // alphabetical by label.
        assertEquals("[Alpha, App Backup & Restore, Beta, Gamma]", labels(0).toString());
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.indicator)).getChildAt(0);
        // Both tab labels have a width, which shows the tab strip was laid out again once the
        // lists loaded (awaitList's extra frame).
        assertTrue(tabs.getChildAt(0).getWidth() > 0 && tabs.getChildAt(1).getWidth() > 0);
        AppInfo alpha = item(0, "Alpha");
        // A row reads label, version name, formatted size and formatted date, taken from the same
        // AppInfo so that formatting in the test cannot drift from the app.
        assertEquals("Alpha 2.0 " + alpha.getFormattedSize() + " " + alpha.getFormattedDate(),
                rowText(0, "Alpha").trim());
        View restoreEmpty = activity.archivedLayout.findViewById(R.id.no_item_listed_textview);
        waitFor(() -> restoreEmpty.getVisibility() == View.VISIBLE);

        // The top banner ad in the list header.
        assertTrue(texts(activity.installedLayout.headerLayout).contains("Test ad"));

        // A server from the launch answers on loopback port 7080. Its host_name path returns the
        // device model, and it reads the Wi-Fi state set up by prepareDevice.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:7080/host_name").openConnection();
        try (InputStream in = connection.getInputStream()) {
            assertEquals(Build.MODEL, new String(in.readAllBytes(), "UTF-8"));
        }

        // Robolectric's external storage is not removable: the risk bar, its details shown at once
        // on the first launch and again on a tap.
        assertEquals(View.VISIBLE, activity.warningLayout.getVisibility());
        assertEquals(app.getString(R.string.risk_detected), activity.warningText.getText().toString());
        String details = app.getString(R.string.risk_of_backup_dir, folder.getPath());
        // On the first launch the details dialog is already showing without any tap. It is
        // dismissed before the tap below, so the second check sees a new dialog.
        assertEquals(details, message(latestAlert()));
        latestAlert().dismiss();
        activity.warningLayout.performClick();
        assertEquals(details, message(latestAlert()));
    }

    @Test
    public void theHideWarningSettingKeepsTheRiskBarHidden() throws Exception {
        // The setting is written before launch, so the bar is hidden from the first layout on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("setting_hide_warning_bar", true).commit();
        launch();
        assertEquals(View.GONE, activity.warningLayout.getVisibility());
    }

    @Test
    public void theStoragePermissionIsAskedForAndADenialGivesTheToastAndGoesOn() throws Exception {
        // Revokes what setUp granted, so the launch has to ask.
        shadowOf(app).denyPermissions(STORAGE);
        MainScreenFixture.installApps(app);
        launch();

        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Both permissions are reported as denied. The toast follows, and the next check shows the
        // list loads anyway.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        assertEquals(app.getString(R.string.please_grant_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(labels(0).contains("Alpha"));
    }

    /**
     * A device with a fixed internal storage, holding the stored backup folder, beside a removable
     * card that is the primary volume; the external storage directory is the internal one.
     */
    private File arrangeBackupsOnInternalStorage() throws Exception {
        MainScreenFixture.installApps(app);
        // The card path is read before the external storage directory is switched to the internal
        // folder, so it keeps the earlier directory.
        File card = Environment.getExternalStorageDirectory();
        File internal = new File(app.getFilesDir(), "internal");
        File old = new File(internal, "Backups");
        old.mkdirs();
        // The third argument marks a volume as removable: the card is removable and the internal
        // volume is not. The card is also given as the primary volume.
        StorageVolume cardVolume = new StorageVolume("", card.getPath(), true);
        List<StorageVolume> volumes = Arrays.asList(new StorageVolume("", internal.getPath(), false), cardVolume);
        // The static instance field of VolumeManagerFactory is replaced by reflection, so the
        // activity sees these two volumes instead of whatever the factory would build.
        Field instance = VolumeManagerFactory.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, new VolumeManager() {
            public List<StorageVolume> getVolumes() { return volumes; }
            public StorageVolume getPrimaryVolume() { return cardVolume; }
            public boolean isExcluded(String dir) { return false; }
            public String describe() { return ""; }
        });
        ShadowEnvironment.setExternalStorageDirectory(internal.toPath());
        // Alpha's APK from installApps' work folder, placed in the old folder so the restore tab
        // has one entry to carry across.
        Files.copy(new File(app.getCacheDir(), "apks/com.example.alpha-2/app.apk").toPath(),
                new File(old, "com.example.alpha-2.apk").toPath());
        // The stored backup path points at the internal folder. running_flag is committed as true
        // along with it before launch.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("setting_backup_path", old.getPath()).putBoolean("running_flag", true).commit();
        return card;
    }

    @Test
    public void yesInTheChangePathPromptMovesTheBackupsToTheCard() throws Exception {
        File card = arrangeBackupsOnInternalStorage();
        launch();

        AlertDialog prompt = latestAlert();
        assertEquals(app.getString(R.string.change_backup_path_title), shadowOf(prompt).getTitle().toString());
        // Yes moves the folder: the stored path becomes card/Backups, a MoveAppDialog shows, and
        // Alpha's APK is both listed and present at the new path.
        click(prompt, AlertDialog.BUTTON_POSITIVE);

        String moved = new File(card, "Backups").getPath();
        assertEquals(moved, SettingActivity.getBackupPath(app));
        assertTrue(ShadowDialog.getLatestDialog() instanceof MoveAppDialog);
        assertEquals("[Alpha]", labels(1).toString());
        assertTrue(new File(moved, "com.example.alpha-2.apk").exists());
    }

    @Test
    public void noInTheChangePathPromptGoesOnAndNeverStopsTheAsking() throws Exception {
        arrangeBackupsOnInternalStorage();
        String old = SettingActivity.getBackupPath(app);

        launch();
        // The first launch answers with the neutral button and the second with the negative one.
        // Either way the list stays on the old folder.
        click(latestAlert(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals("[Alpha]", labels(1).toString());

        launch();
        AlertDialog prompt = latestAlert();
        click(prompt, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("[Alpha]", labels(1).toString());
        assertEquals(old, SettingActivity.getBackupPath(app));

        launch();
        // A third launch shows no new prompt: the latest alert is still the earlier one, or
        // whatever is latest is not showing.
        assertTrue(latestAlert() == prompt || !latestAlert().isShowing());
        assertEquals("[Alpha]", labels(1).toString());
    }

    /**
     * The backup runs off the main thread, so this waits for the dialog to report it is finished.
     * Dismissing it and idling lets work queued on dismissal, such as the failure report, appear.
     */
    private BackupDialog finishBackup() {
        BackupDialog dialog = (BackupDialog) ShadowDialog.getLatestDialog();
        waitFor(dialog::isFinished);
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void tapsAndCheckAllSelectWarnOfAProtectedAppAndTheTitleCounts() throws Exception {
        MainScreenFixture.installApps(app);
        launch();
        InstalledLayout layout = activity.installedLayout;

        tap(0, "Alpha");
        assertTrue(item(0, "Alpha").isSelected());
        assertEquals(app.getString(R.string.selected, 1), layout.actionMode.getTitle().toString());
        // Gamma is the protected app. Tapping it opens a warning dialog but still selects it, so
        // the action-mode title counts 2.
        tap(0, "Gamma");
        assertEquals(app.getString(R.string.protected_app_selected_title), shadowOf(latestAlert()).getTitle().toString());
        assertEquals(app.getString(R.string.selected, 2), layout.actionMode.getTitle().toString());

        latestAlert().dismiss();
        // Check-all selects all four rows, the protected Gamma and the app itself included.
        layout.checkAllButton.performClick();
        for (AppInfo info : items(0)) assertTrue(info.isSelected());
        assertEquals(app.getString(R.string.selected, 4), layout.actionMode.getTitle().toString());
    }

    @Test
    public void backupCopiesTheSelectionThenRestoreListsItAndBackupMarksIt() throws Exception {
        MainScreenFixture.installApps(app);
        launch();
        tap(0, "Alpha");
        activity.installedLayout.backupButton.performClick();
        finishBackup();

        // The backup file is named by AppInfo.getFileName inside the fixture's folder.
        assertTrue(new File(MainScreenFixture.backupDir(), item(0, "Alpha").getFileName()).exists());
        assertEquals("[Alpha]", labels(1).toString());
        // The archived mark on the backup tab arrives asynchronously after the restore list
        // updates, so the test waits for it.
        waitFor(() -> item(0, "Alpha").isArchived());
        assertTrue(rowText(0, "Alpha").contains(app.getString(R.string.app_archived)));
    }

    @Test
    public void backupWithNothingTickedSaysSoAndTheButtonStaysUsable() throws Exception {
        MainScreenFixture.installApps(app);
        launch();
        // Waits for the list to load, so the click meets a ready screen with an empty selection.
        labels(0);
        activity.installedLayout.backupButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.no_item_selected), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.installedLayout.backupButton.isEnabled());
    }

    @Test
    public void tooLittleSpaceGivesTheMemoryFullDialogAndAFailureTheReportOnceTheDialogCloses() throws Exception {
        MainScreenFixture.installApps(app);
        // Gone is installed from its real APK file. The file is deleted only after the list has
        // loaded, so Gone stays listed but its backup must fail.
        File gone = TestApps.makeApk(new File(app.getCacheDir(), "apks"), "com.example.gone", 1, "1.0", "Gone");
        TestApps.install(app, gone, gone.getPath());
        launch();
        labels(0);
        gone.delete();

        // 0 available blocks, which the dialog shows as "0.00KB" next to Alpha's size.
        ShadowStatFs.registerStats(MainScreenFixture.backupDir(), 100, 0, 0);
        tap(0, "Alpha");
        activity.installedLayout.backupButton.performClick();
        AlertDialog full = latestAlert();
        assertEquals(app.getString(R.string.insufficient_storage_available), shadowOf(full).getTitle().toString());
        assertEquals(app.getString(R.string.your_memory_is_full, "0.00KB", item(0, "Alpha").getFormattedSize()),
                ((TextView) full.findViewById(R.id.tips)).getText().toString());
        full.dismiss();

        // 100 available blocks, which is 409,600 bytes with Robolectric's 4096-byte blocks and
        // enough to get past the space check. Tapping Alpha again only makes sense if the
        // dismissed dialog left it unselected.
        ShadowStatFs.registerStats(MainScreenFixture.backupDir(), 100, 100, 100);
        tap(0, "Alpha");
        tap(0, "Gone");
        activity.installedLayout.backupButton.performClick();
        AlertDialog before = latestAlert();
        finishBackup();
        AlertDialog report = latestAlert();
        // The report only shows once the backup dialog is dismissed, so it must be a different,
        // showing dialog from the one present when the backup started.
        assertTrue(report != before && report.isShowing());
        assertEquals(app.getString(R.string.backup_failed), shadowOf(report).getTitle().toString());
        assertTrue(message(report).contains("Gone"));

        // Refresh clears the cache and reloads every list.
        click(report, AlertDialog.BUTTON_POSITIVE);
        assertEquals("mobi.infolife.appbackup.action.RELOAD_ALL_APP_LIST",
                shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
        // The package manager still lists Gone, so the reload brings it back.
        assertTrue(labels(0).contains("Gone"));
    }

    @Test
    public void eachLongPressItemOfTheBackupTabDoesItsAction() throws Exception {
        MainScreenFixture.installApps(app);
        launch();

        // Backup-tab long-press menu order: 0 backs up, 1 opens the app, 2 uninstalls, 3 opens app
        // details, 4 shares through a chooser, and 5 opens the store page.
        longPress(0, "Alpha", 0);
        finishBackup();
        assertTrue(new File(MainScreenFixture.backupDir(), item(0, "Alpha").getFileName()).exists());
        // Opening the row of the app under test starts this same launcher activity.
        longPress(0, "App Backup & Restore", 1);
        assertEquals(NewAppBackupActivity.class.getName(), nextStarted().getComponent().getClassName());
        longPress(0, "Alpha", 2);
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_DELETE, intent.getAction());
        assertEquals("package:com.example.alpha", intent.getDataString());
        longPress(0, "Alpha", 3);
        intent = nextStarted();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.example.alpha", intent.getDataString());
        longPress(0, "Alpha", 4);
        // The share item starts a chooser. The real ACTION_SEND intent sits in its EXTRA_INTENT.
        Intent shared = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("com.example.alpha"));
        longPress(0, "Alpha", 5);
        intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().startsWith("market://details?id=com.example.alpha"));
    }

    @Test
    public void uninstallAndSendActOnTheSelectionAndRefreshReloads() throws Exception {
        MainScreenFixture.installApps(app);
        launch();
        tap(0, "Alpha");
        tap(0, "Beta");
        InstalledLayout layout = activity.installedLayout;

        // The action-mode item 0x100001, after confirmation, starts one intent per selected app,
        // carrying package data.
        layout.actionMode.getMenu().performIdentifierAction(0x100001, 0);
        click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        // The latest start comes first.
        assertEquals("package:com.example.beta", nextStarted().getDataString());
        assertEquals("package:com.example.alpha", nextStarted().getDataString());

        // The selection survived the uninstall: the packages are still installed. Tapping Beta
        // clears it, so only Alpha is left for the 0x100002 item.
        tap(0, "Beta");
        layout.actionMode.getMenu().performIdentifierAction(0x100002, 0);
        // The 0x100002 item opens a list: entry 0 starts ScanActivity with the selected APK paths
        // in "files", and entry 1 shares them through a chooser.
        shadowOf(latestAlert()).clickOnItem(0);
        Intent scan = nextStarted();
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("[" + item(0, "Alpha").getFilePath() + "]", scan.getStringArrayListExtra("files").toString());
        // Tapping Beta twice leaves the selection unchanged, so the share below carries Alpha's
        // one file.
        tap(0, "Beta");
        tap(0, "Beta");
        layout.actionMode.getMenu().performIdentifierAction(0x100002, 0);
        shadowOf(latestAlert()).clickOnItem(1);
        Intent shared = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shared.getAction());
        assertEquals(1, shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        Object before = layout.appListView.getAdapter();
        layout.refreshButton.performClick();
        click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        // Refresh, once confirmed, replaces the list's adapter. Waiting for a new adapter tells
        // the test the reload finished.
        waitFor(() -> layout.appListView.getAdapter() != before);
        assertEquals(4, items(0).size());
    }

    @Test
    public void restoreInstallsTheSelectedBackupsOneAtATimeAndDeleteRemovesThem() throws Exception {
        MainScreenFixture.installAppsAndBackups(app);
        launch();
        tap(1, "Beta");
        tap(1, "Delta");
        activity.archivedLayout.restoreButton.performClick();

        // Only Beta's installer starts at first. The next backup's installer starts only after the
        // activity pauses and resumes, as when returning from the installer, and after the last
        // one nothing more starts.
        Intent install = nextStarted();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getDataString().endsWith("/com.example.beta-5.apk"));
        assertNull(nextStarted());
        controller.pause().resume();
        assertTrue(nextStarted().getDataString().endsWith("/com.example.delta-3.apk"));
        controller.pause().resume();
        assertNull(nextStarted());

        // Tapping Beta deselects it, so the delete item 0x100001 removes only Delta's APK.
        tap(1, "Beta");
        activity.archivedLayout.actionMode.getMenu().performIdentifierAction(0x100001, 0);
        click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> app.getString(R.string.delete_succeed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(MainScreenFixture.backupDir(), "com.example.delta-3.apk").exists());
        assertEquals("[Beta, Gamma]", labels(1).toString());
    }

    @Test
    public void aMetadataBackupIsLockedCantBeSentAndRestoreOpensItsStorePage() throws Exception {
        MainScreenFixture.installAppsAndBackups(app);
        launch();
        ListView list = MainScreenFixture.awaitList(activity, 1);
        for (String label : new String[]{"Delta", "Gamma"}) {
            View row = list.getAdapter().getView(position(1, label), null, list);
            // Compound drawable index 2 is the title's right-hand drawable. Only the metadata
            // backup, Gamma, has one.
            assertEquals(label.equals("Gamma"), ((TextView) row.findViewById(R.id.app_title)).getCompoundDrawables()[2] != null);
        }
        // Long-press item 3 on a metadata backup gives a toast and starts nothing.
        longPress(1, "Gamma", 3);
        assertEquals(app.getString(R.string.protected_app_cannot_send), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        tap(1, "Delta");
        tap(1, "Gamma");
        activity.archivedLayout.restoreButton.performClick();
        Intent install = nextStarted();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getDataString().endsWith("/com.example.delta-3.apk"));
        controller.pause().resume();
        // A metadata backup has no APK to install, so its turn in the restore queue opens the
        // app's store page instead.
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://market.android.com/details?id=com.example.gamma", store.getDataString());
    }

    @Test
    public void eachLongPressItemOfTheRestoreTabDoesItsActionAndAnInstalledAppsBackupShowsIt() throws Exception {
        MainScreenFixture.installAppsAndBackups(app);
        launch();
        File delta = new File(MainScreenFixture.backupDir(), "com.example.delta-3.apk");
        // The installed label shows on Beta's backup because Beta is installed, and is absent on
        // Delta's.
        assertTrue(rowText(1, "Beta").contains(app.getString(R.string.apk_installed)));
        assertFalse(rowText(1, "Delta").contains(app.getString(R.string.apk_installed)));

        // Restore-tab long-press order: 0 installs, 1 shows info, 2 deletes after confirmation, 3
        // mails the file, 4 shares text, and 5 opens the store page. Delete comes last because it
        // removes Delta's file.
        longPress(1, "Delta", 0);
        assertTrue(nextStarted().getDataString().endsWith("/com.example.delta-3.apk"));
        longPress(1, "Delta", 1);
        assertEquals(app.getString(R.string.archive_info, delta.getPath(), "3.1", item(1, "Delta").getFormattedSize()),
                message(latestAlert()));
        longPress(1, "Delta", 3);
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mail intent carries the backup as a file URI built from its absolute path.
        assertEquals(Uri.parse("file://" + delta.getPath()), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        longPress(1, "Delta", 4);
        Intent shared = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("com.example.delta"));
        longPress(1, "Delta", 5);
        assertTrue(nextStarted().getDataString().startsWith("market://details?id=com.example.delta"));
        longPress(1, "Delta", 2);
        click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(delta.exists());
        assertEquals("[Beta, Gamma]", labels(1).toString());

        // "Find more APKs" below the list.
        ListView list = MainScreenFixture.awaitList(activity, 1);
        // The last adapter entry is the footer view below the rows, and clicking it starts
        // ApkScannerActivity.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        assertEquals(ApkScannerActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void searchFiltersTheShownTabAndSortReordersAndIsRemembered() throws Exception {
        MainScreenFixture.installApps(app);
        launch();
        // Options-menu ids used below: 8 is search, 2 is sort, 1 is settings, 4 is feedback, 5 is
        // rate and 6 is help.
        MenuItem search = optionsMenu().findItem(8);
        search.expandActionView();
        ((android.support.v7.widget.SearchView) search.getActionView()).setQuery(" alp ", false);
        // The query " alp " matches only Alpha. Without trimming it would match no label, and
        // without case-insensitive matching "Alp" would not match, so the filter does both.
        assertEquals("[Alpha]", labels(0).toString());
        // Collapsing the search view clears the filter and all four rows come back.
        search.collapseActionView();
        assertEquals("[Alpha, App Backup & Restore, Beta, Gamma]", labels(0).toString());

        selectMenuItem(2);
        shadowOf(latestAlert()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[Gamma, Beta, App Backup & Restore, Alpha]", labels(0).toString());
        // After relaunching, the sort order chosen in the dialog's entry 1 is still applied, so
        // the choice is stored.
        launch();
        assertEquals("[Gamma, Beta, App Backup & Restore, Alpha]", labels(0).toString());

        // Nothing is backed up, so mode 6 sorts by name; the mode before it then sorts again.
        for (int mode : new int[] {6, 1}) {
            selectMenuItem(2);
            shadowOf(latestAlert()).clickOnItem(mode);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[Gamma, Beta, App Backup & Restore, Alpha]", labels(0).toString());
    }

    @Test
    public void aTabWhoseViewIsDestroyedShowsItsListAgain() throws Exception {
        MainScreenFixture.installApps(app);
        launch();
        labels(0);
        android.support.v4.app.FragmentManager fm = activity.getSupportFragmentManager();
        // Each tab fragment is detached and attached again with commitNow. Its view is destroyed
        // and rebuilt at once, and it must refill its list.
        for (android.support.v4.app.Fragment tab : fm.getFragments()) {
            if (!(tab instanceof AppTabFragment)) continue;
            fm.beginTransaction().detach(tab).commitNow();
            fm.beginTransaction().attach(tab).commitNow();
        }
        assertEquals("[Alpha, App Backup & Restore, Beta, Gamma]", labels(0).toString());
    }

    @Test
    public void installingOrRemovingAPackageUpdatesBothTabs() throws Exception {
        MainScreenFixture.installAppsAndBackups(app);
        launch();
        // A backup row is marked when its app is installed: Beta is installed and Delta is not.
        assertFalse(item(1, "Delta").isMarked());
        assertTrue(item(1, "Beta").isMarked());

        File delta = new File(MainScreenFixture.backupDir(), "com.example.delta-3.apk");
        // Delta is installed from its backup file before the broadcast. The activity's receiver
        // then reloads the backup list and remarks the restore row.
        TestApps.install(app, delta, delta.getPath());
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.delta")));
        waitFor(() -> labels(0).contains("Delta"));
        assertTrue(item(1, "Delta").isMarked());

        // Beta is removed from the package manager first, so the reload triggered by the broadcast
        // no longer finds it.
        shadowOf(app.getPackageManager()).removePackage("com.example.beta");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.beta")));
        waitFor(() -> !labels(0).contains("Beta"));
        assertFalse(item(1, "Beta").isMarked());
    }

    /** A second of frames: the drawer slides while it is drawn. */
    private void drawFrames() {
        // A 1x1 canvas is enough: the drawing only drives the drawer's animation, at 20 frames of
        // 50 ms each.
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1,
                android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    @Test
    public void theDrawerOpensTheScanScreensAndTheAppWallAndOpensItselfOnTheSecondLaunch() throws Exception {
        // No apps are installed here. The drawer's behaviour does not depend on the lists.
        launch();
        drawFrames();
        android.support.v4.widget.DrawerLayout drawer = activity.findViewById(R.id.main_drawer_layout);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        activity.findViewById(R.id.navigation_scan).performClick();
        assertEquals(CloudScanActivity.class.getName(), nextStarted().getComponent().getClassName());
        activity.findViewById(R.id.navigation_apk_scan).performClick();
        assertEquals(ApkScannerActivity.class.getName(), nextStarted().getComponent().getClassName());
        activity.findViewById(R.id.navigation_app_wall).performClick();
        assertEquals(AppWallActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The same test's second launch finds the drawer open without any tap.
        launch();
        drawFrames();
        drawer = activity.findViewById(R.id.main_drawer_layout);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
    }

    @Test
    public void theMenuOpensSettingsFeedbackRateAndHelp() throws Exception {
        launch();
        selectMenuItem(1);
        assertEquals(SettingActivity.class.getName(), nextStarted().getComponent().getClassName());

        selectMenuItem(4);
        // The positive answer to the feedback prompt adds a "--debug--" section to the mail text.
        // The negative answer leaves it out.
        click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("--debug--"));
        selectMenuItem(4);
        click(latestAlert(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(nextStarted().getStringExtra(Intent.EXTRA_TEXT).contains("--debug--"));

        selectMenuItem(5);
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        assertNotNull(rate.findViewById(R.id.ratingBar));

        selectMenuItem(6);
        assertEquals(app.getString(R.string.help_content), message(latestAlert()));
    }

    @Test
    public void backShowsTheExitDialogWithItsAdAndExitClosesTheApp() throws Exception {
        launch();
        // Back is delivered as a key-up straight to the activity. An unpaid copy shows the exit
        // dialog instead of finishing.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ExitAdDialog exit = (ExitAdDialog) ShadowDialog.getLatestDialog();
        // The exit dialog's ad loads asynchronously, so the test waits for the test ad's text to
        // appear inside it.
        waitFor(() -> texts(exit.findViewById(R.id.exit_ad_layout)).contains("Test ad"));
        assertFalse(activity.isFinishing());
        exit.findViewById(R.id.exit_btn).performClick();
        assertTrue(activity.isFinishing());

        // A paid copy has no exit dialog: Back goes on to the platform's handling.
        billing.iab.helper.DeviceCheck.setProVersion(true);
        try {
            launch();
            activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            // No new dialog appears in the paid copy, so the latest dialog is still the earlier
            // exit dialog.
            assertTrue(ShadowDialog.getLatestDialog() == exit);
        } finally {
            // The static pro flag is cleared even if the assertion fails, so later tests run as an
            // unpaid copy.
            billing.iab.helper.DeviceCheck.setProVersion(false);
        }
    }
}

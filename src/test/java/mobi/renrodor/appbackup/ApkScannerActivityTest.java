/*
 * Drives ApkScannerActivity in Robolectric against real APKs placed in emulated external storage,
 * and checks the listed rows, the empty text, stopping a scan, and the install, move and delete
 * actions on ticked rows. The scan finishes off the main thread, so tests go through scan() or
 * waitUntil(), which poll while idling the main looper until the status bar hides or another
 * condition holds. rows() renders each adapter view and joins label, version and path, so
 * assertions compare plain strings. The contextual menu is reached through the activity's private
 * actionMode field, read by reflection.
 */
package mobi.renrodor.appbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.elrora.appbackuppro.R;
import mobi.renrodor.common.app.TestApps;

@RunWith(RobolectricTestRunner.class)
public class ApkScannerActivityTest {

    /**
     * Top of the emulated external storage; APKs put anywhere under it, outside backupDir, are
     * expected in the list.
     */
    private File root;
    /**
     * The folder SettingActivity reports as the backup path; APKs inside it must be left out of
     * the scan, and moved files land here.
     */
    private File backupDir;

    @Before
    public void setUp() throws Exception {
        // Each test has its own storage folders, so the cached volume list and app cache must go.
        TestApps.resetSingletons();
        root = Environment.getExternalStorageDirectory();
        // Read after the reset so it reflects this test's storage folders.
        backupDir = new File(SettingActivity.getBackupPath(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void listsEveryApkOutsideTheBackupFolder() throws Exception {
        File one = apk(new File(root, "a/one.apk"), "test.one", "One", "1.3");
        File two = apk(new File(root, "b/c/two.apk"), "test.two", "Two", "2.0");
        // Placed in the backup folder, so it must not appear among the rows.
        apk(new File(backupDir, "three.apk"), "test.three", "Three", "3.0");

        ApkScannerActivity activity = scan();

        List<String> rows = rows(activity);
        // The scan leaves the row order open, so membership is checked rather than a whole list.
        assertEquals(2, rows.size());
        assertTrue(rows.contains("One|1.3|" + one.getPath()));
        assertTrue(rows.contains("Two|2.0|" + two.getPath()));
        assertEquals(View.GONE, activity.findViewById(R.id.no_apk_listed_text).getVisibility());
    }

    @Test
    public void showsTheEmptyTextWhenNoApkIsFound() throws Exception {
        // The only APK is in the backup folder, so the scan finds nothing to list.
        apk(new File(backupDir, "three.apk"), "test.three", "Three", "3.0");

        ApkScannerActivity activity = scan();

        assertEquals(0, list(activity).getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_apk_listed_text).getVisibility());
    }

    @Test
    public void stopEndsTheScanAndKeepsTheRowsFound() throws Exception {
        apk(new File(root, "first.apk"), "test.one", "One", "1.0");
        // A folder of more than 100 entries is scanned last, so the later APK comes seconds after the first.
        File big = new File(root, "big");
        big.mkdirs();
        // 2000 empty files push this folder far past 100 entries; only the subfolder below holds
        // an APK.
        for (int i = 0; i < 2000; i++)
            new File(big, "f" + i).createNewFile();
        apk(new File(root, "big/sub/later.apk"), "test.two", "Two", "2.0");

        // Built directly instead of through scan(), because waiting for the scan to end would
        // leave nothing to stop.
        ApkScannerActivity activity = Robolectric.buildActivity(ApkScannerActivity.class).setup().get();
        ListView list = list(activity);
        // Waits for the first APK's row only, while the later one is still behind the big folder.
        waitUntil(() -> list.getCount() == 1);
        // Clicks the menu item with id 3 while the scan is still running.
        shadowOf(activity).clickMenuItem(3);
        // The status bar must hide after the click, or waitUntil fails once its 3000 tries run
        // out.
        waitForScan(activity);

        // Still one row, so the APK the scan would reach later was never added.
        assertEquals(1, list.getCount());
    }

    @Test
    public void checkAllThenInstallStartsTheInstallerForEachFile() throws Exception {
        File one = apk(new File(root, "a/one.apk"), "test.one", "One", "1.3");
        File two = apk(new File(root, "b/two.apk"), "test.two", "Two", "2.0");
        ApkScannerActivity activity = scan();

        // Ticks every row at once; the action mode title then counts them.
        ActionMode mode = checkAll(activity);
        assertEquals("2 selected", mode.getTitle().toString());
        // Triggers the contextual item with id 4, which should start one activity per selected
        // file.
        mode.getMenu().performIdentifierAction(4, 0);

        List<String> started = new ArrayList<>();
        // Drains Robolectric's record of started activities one intent at a time until it returns
        // null.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("application/vnd.android.package-archive", intent.getType());
            started.add(intent.getData().getPath());
        }
        // Sorted so the check ignores start order; a/one.apk sorts before b/two.apk, matching the
        // expected list.
        started.sort(null);
        assertEquals(Arrays.asList(one.getPath(), two.getPath()), started);
    }

    @Test
    public void moveTakesTheTickedFileIntoTheBackupFolder() throws Exception {
        File one = apk(new File(root, "a/one.apk"), "test.one", "One", "1.3");
        File two = apk(new File(root, "b/two.apk"), "test.two", "Two", "2.0");
        ApkScannerActivity activity = scan();
        ListView list = list(activity);
        // Finds which row holds one.apk, since the scan may list either file first.
        int position = rows(activity).get(0).endsWith(one.getPath()) ? 0 : 1;
        // Clicking the row ticks it; the action mode must then report exactly one selected item.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // actionMode is private, so reflection reads it.
        ActionMode mode = ReflectionHelpers.getField(activity, "actionMode");
        assertEquals("1 selected", mode.getTitle().toString());

        // Item id 1 opens a confirm dialog, whose message must name the backup folder.
        mode.getMenu().performIdentifierAction(1, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains(backupDir.getPath()));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The move runs in the background; its broadcast is the sign that it has finished.
        waitUntil(() -> !shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        // One more idle runs main-thread work posted with the broadcast before the rows are read.
        idle();

        assertEquals("mobi.infolife.appbackup.action.RELOAD_ARCHIVED_APP_LIST",
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        assertFalse(one.exists());
        // The file keeps its name inside backupDir.
        assertTrue(new File(backupDir, "one.apk").exists());
        assertTrue(two.exists());
        // The moved row is gone and the unticked one stays.
        assertEquals(Arrays.asList("Two|2.0|" + two.getPath()), rows(activity));
    }

    @Test
    public void deleteRemovesTheTickedFilesAndToastsAFailure() throws Exception {
        File one = apk(new File(root, "a/one.apk"), "test.one", "One", "1.3");
        File two = apk(new File(root, "b/two.apk"), "test.two", "Two", "2.0");
        ApkScannerActivity activity = scan();
        // Removed behind the activity's back while still listed, so deleting it must fail.
        two.delete();

        // Ticks both rows and triggers item id 2; the positive button below confirms.
        checkAll(activity).getMenu().performIdentifierAction(2, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The failure toast marks the end of the background delete.
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        idle();

        assertFalse(one.exists());
        // Only one's row goes; the row whose delete failed stays.
        assertEquals(Arrays.asList("Two|2.0|" + two.getPath()), rows(activity));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.failed_to_delete)));
    }

    /**
     * The select-all checkbox is looked up from the decor view, not the activity content, then
     * clicked; returns the action mode it opened.
     */
    private ActionMode checkAll(ApkScannerActivity activity) {
        CheckBox checkAll = (CheckBox) activity.getWindow().getDecorView().findViewById(R.id.toogle_check_all);
        checkAll.performClick();
        return ReflectionHelpers.getField(activity, "actionMode");
    }

    private ApkScannerActivity scan() throws Exception {
        ApkScannerActivity activity = Robolectric.buildActivity(ApkScannerActivity.class).setup().get();
        waitForScan(activity);
        return activity;
    }

    /**
     * A scan counts as done once the status bar is GONE.
     */
    private void waitForScan(final ApkScannerActivity activity) throws Exception {
        waitUntil(() -> activity.findViewById(R.id.scan_status_bar).getVisibility() == View.GONE);
    }

    private static ListView list(ApkScannerActivity activity) {
        return (ListView) activity.findViewById(R.id.apk_list_view);
    }

    /** Each row as the list shows it: "label|version|path". */
    private static List<String> rows(ApkScannerActivity activity) {
        ListView list = list(activity);
        List<String> rows = new ArrayList<>();
        // getView with a null convertView inflates a fresh row each time, so no recycled text
        // leaks between reads.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.apk_title) + "|" + text(row, R.id.apk_version_name) + "|" + text(row, R.id.apk_file_path));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 3000 times at 10 ms, about 30 seconds, idling the main looper each round so
     * posted UI updates run; the last idle and assert make a timeout fail the test rather than
     * return quietly.
     */
    private static void waitUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 3000 && !condition.call(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        assertTrue(condition.call());
    }

    /** Makes a real APK with aapt at the given place. */
    private static File apk(File apk, String pkg, String label, String version) throws Exception {
        // Creates missing parent folders, since paths nest such as b/c/two.apk.
        apk.getParentFile().mkdirs();
        // makeApk builds into the cache dir and renameTo moves the file into place; a false return
        // fails the test.
        assertTrue(TestApps.makeApk(RuntimeEnvironment.getApplication().getCacheDir(), pkg, 1, version, label).renameTo(apk));
        return apk;
    }
}

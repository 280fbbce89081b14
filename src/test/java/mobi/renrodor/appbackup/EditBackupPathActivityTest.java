/*
 * Tests EditBackupPathActivity, where the backup folder is set either as a name under external
 * storage or as a full path. setUp seeds the current backup folder with two small files, so a
 * successful change can be seen moving them. The first test walks through each rejected input and
 * the alert it raises; the second saves a new name and follows the move to its reload broadcast
 * and progress dialog.
 */
package mobi.renrodor.appbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import mobi.elrora.appbackuppro.R;
import mobi.renrodor.appbackup.ads.MoveAppDialog;
import mobi.renrodor.common.app.TestApps;

@RunWith(RobolectricTestRunner.class)
public class EditBackupPathActivityTest {
    private static final String RELOAD_ARCHIVED = "mobi.infolife.appbackup.action.RELOAD_ARCHIVED_APP_LIST";
    private Application app;
    private File external;
    private File oldDir;
    /**
     * Built fresh in setUp after the old folder is seeded.
     */
    private EditBackupPathActivity activity;

    @Before
    public void setUp() throws Exception {
        TestApps.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        external = Environment.getExternalStorageDirectory();
        oldDir = new File(SettingActivity.getBackupPath(app));
        oldDir.mkdirs();
        for (String name : new String[]{"a_1.apk", "b_2.zip"}) {
            // Each file holds its own name as content.
            try (FileOutputStream out = new FileOutputStream(new File(oldDir, name))) {
                out.write(name.getBytes());
            }
        }
        activity = Robolectric.buildActivity(EditBackupPathActivity.class).setup().get();
    }

    /**
     * Types into the given field, presses save and idles so any resulting dialog is showing before
     * it is read.
     */
    private void save(int editId, String text) {
        ((EditText) activity.findViewById(editId)).setText(text);
        activity.findViewById(R.id.save_backup_path_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String alertMessage() {
        // Message of the most recent alert, which each rejected save replaces.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void showsEachErrorAndKeepsThePath() throws Exception {
        // An empty name is refused first, then a name containing a space.
        save(R.id.relative_backup_path_edittext, "");
        assertEquals(app.getString(R.string.dir_name_empty_error_msg), alertMessage());
        save(R.id.relative_backup_path_edittext, "my backups");
        assertEquals(app.getString(R.string.illegal_char_error_msg), alertMessage());

        // Full path mode after its confirm.
        activity.findViewById(R.id.absolute_relative_switch_checkbox).performClick();
        // Confirming is what switches to the full-path field.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.absolute_linearlayout).getVisibility());

        // A path outside external storage is refused as a bad path.
        save(R.id.absolute_backup_path_edittext, "/data/backups");
        assertEquals(app.getString(R.string.bad_path_error_msg), alertMessage());
        File plainFile = new File(external, "plain");
        plainFile.createNewFile();
        // A folder cannot be created under a plain file, so this save fails at creation.
        save(R.id.absolute_backup_path_edittext, plainFile.getPath() + "/sub");
        assertEquals(app.getString(R.string.failed_to_create_dir), alertMessage());

        // After all four refusals the stored path is unchanged and the screen stays open.
        assertEquals(oldDir.getPath(), SettingActivity.getBackupPath(app));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aNewFolderIsStoredAndTheBackupsMoveThere() throws Exception {
        // A valid name becomes a folder directly under external storage and is stored at once.
        save(R.id.relative_backup_path_edittext, "NewBackups");
        File newDir = new File(external, "NewBackups");
        assertEquals(newDir.getPath(), SettingActivity.getBackupPath(app));

        // The move runs in the background; polls up to 600 rounds of 50 ms for the reload
        // broadcast.
        for (int i = 0; i < 600 && !broadcastSent(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(broadcastSent());
        assertTrue(new File(newDir, "a_1.apk").exists() && new File(newDir, "b_2.zip").exists());
        // The old folder is removed once its files have moved.
        assertFalse(oldDir.exists());

        MoveAppDialog dialog = (MoveAppDialog) ShadowDialog.getLatestDialog();
        // Both seeded files count as moved.
        assertEquals("2 / 2", ((TextView) dialog.findViewById(R.id.sum_tv)).getText().toString());
        assertEquals("100%", ((TextView) dialog.findViewById(R.id.progress_tv)).getText().toString());
        TextView done = (TextView) dialog.findViewById(R.id.done_tv);
        // The first click only relabels the button; the second finishes the activity and dismisses
        // the dialog.
        done.performClick();
        assertEquals(app.getString(R.string.back), done.getText().toString());
        assertFalse(activity.isFinishing());
        done.performClick();
        assertTrue(activity.isFinishing());
        assertFalse(dialog.isShowing());
    }

    private boolean broadcastSent() {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (RELOAD_ARCHIVED.equals(intent.getAction())) return true;
        }
        return false;
    }
}

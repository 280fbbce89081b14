/*
 * A Robolectric test drives the backup progress dialog through a full run of three apps. The
 * header total comes from the sizes of all items passed to setItems (100+200+100 KB = 400 KB),
 * while the backed-up amount grows only through addSize and the item count only through
 * onItemBackedUp. onFailed marks the dialog finished and turns the header into a success summary.
 * The result panel and ad appear only after timed animations, which the test advances with
 * idleFor.
 */
package mobi.renrodor.appbackup.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import mobi.elrora.appbackuppro.R;
import mobi.renrodor.common.app.AppInfo;

@RunWith(RobolectricTestRunner.class)
public class BackupDialogTest {

    /**
     * The lower-cased label becomes the package suffix, so each test app gets its own package
     * name.
     */
    private static AppInfo app(String label, long size) {
        AppInfo info = new AppInfo("com.example." + label.toLowerCase());
        info.setLabel(label);
        info.setSize(size);
        return info;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void showsEachBackedUpAppWithCountAndSizesThenTheResult() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<AppInfo> apps = Arrays.asList(app("Alpha", 100 * 1024), app("Beta", 200 * 1024), app("Gamma", 100 * 1024));
        // As InstalledLayout's backup task does: show, items, then per app its size and index, then failures.
        BackupDialog dialog = new BackupDialog(activity);
        dialog.show();
        dialog.setItems(apps);
        // The dialog's views live in its window, so they are looked up from the decor view.
        View root = dialog.getWindow().getDecorView();
        RecyclerView list = (RecyclerView) root.findViewById(R.id.backuped_list);

        // addSize comes before onItemBackedUp, so the first header reads 1 item at 100.00KB of
        // 400.00KB.
        dialog.addSize(100 * 1024);
        dialog.onItemBackedUp(0);
        // Lets the RecyclerView lay out its new row before the child count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Backed up 1 items 100.00KB/400.00KB", text(root, R.id.backup_tv));
        assertEquals(1, list.getChildCount());
        assertEquals("Alpha", text(list.getChildAt(0), R.id.app_tv));
        assertEquals("100.00KB", text(list.getChildAt(0), R.id.size_tv));

        // Only Beta's 200 KB is added; Gamma gets no addSize, so 3 items show only 300 KB, proving
        // count and size are tracked separately.
        dialog.addSize(200 * 1024);
        dialog.onItemBackedUp(1);
        dialog.onItemBackedUp(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Backed up 3 items 300.00KB/400.00KB", text(root, R.id.backup_tv));
        assertEquals("Beta", text(list.getChildAt(1), R.id.app_tv));
        assertFalse(dialog.isFinished());

        // One failure out of 3 leaves 2 successes, and the header keeps the 300.00KB/400.00KB
        // sizes.
        dialog.onFailed(1);
        assertTrue(dialog.isFinished());
        assertEquals("Failed:1", text(root, R.id.fail_result_tv));
        assertEquals("Success : 2 items 300.00KB/400.00KB", text(root, R.id.backup_tv));

        // The ring collapses, the ad slides in and the result shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, root.findViewById(R.id.result_ll).getVisibility());
        assertEquals("Success : 2 items", text(root, R.id.success_result_tv));
        assertTrue(((ViewGroup) root.findViewById(R.id.ad_view)).getChildCount() > 0);

        // The back icon dismisses the dialog.
        root.findViewById(R.id.back_iv).performClick();
        assertFalse(dialog.isShowing());
    }
}

/*
 * Starts the app the way the launcher would and prints what the main screen shows. It first
 * installs the fixture's apps and backups and grants storage access. It then builds whatever
 * activity the package's launch intent names and walks the pager's two tabs, printing each row's
 * visible texts. Last, it draws the window into target/main-screen.png. NATIVE graphics mode lets
 * the screenshot hold real pixels.
 */
package mobi.renrodor.appbackup;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import mobi.elrora.appbackuppro.R;

/**
 * The start: the app as Android starts it (the manifest's application, then its launcher
 * activity), with test apps installed and a backup folder. Prints the tabs and rows and writes
 * target/main-screen.png.
 * Run: mvn -q test -Dtest=MainScreenStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Apps, backups and permissions are all in place before the activity exists, so its first
        // load already sees them.
        MainScreenFixture.installAppsAndBackups(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);

        // The launcher activity is read from the manifest through the launch intent rather than
        // named here. setup() then takes it through create, start, resume and visible.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        Activity activity = controller.get();
        System.out.println("application: " + app.getClass().getName());
        System.out.println("activity: " + activity.getClass().getName());

        ViewPager pager = activity.findViewById(R.id.pager);
        System.out.println("tabs: " + texts(activity.findViewById(R.id.indicator)));
        for (int tab = 0; tab < 2; tab++) {
            // No smooth scroll, so the page switch takes effect at once and awaitList only has to
            // wait for the data.
            pager.setCurrentItem(tab, false);
            ListView list = MainScreenFixture.awaitList(activity, tab);
            System.out.println("tab " + pager.getAdapter().getPageTitle(tab) + ":");
            // The wrapped adapter leaves out the list's header and footer views, so index i runs
            // over data rows only.
            ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
            for (int i = 0; i < rows.getCount(); i++) {
                System.out.println("  " + texts(rows.getView(i, null, list)));
            }
        }
        // The screenshot is taken on the backup tab, after waiting again so its rows are drawn.
        pager.setCurrentItem(0, false);
        MainScreenFixture.awaitList(activity, 0);
        File png = new File("target/main-screen.png");
        screenshot(activity, png);
        System.out.println("screenshot: " + png.getAbsolutePath());
        // The activity is torn down in lifecycle order so it stops before the test ends.
        controller.pause().stop().destroy();
    }

    /**
     * Walks the view tree depth first. Only visible TextViews with some text count, each shown as
     * "[text] ", so empty or hidden labels drop out of the printout.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return view.getVisibility() == View.VISIBLE && text.length() > 0 ? "[" + text + "] " : "";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    private static void screenshot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap matches the laid-out decor view. A zero width or height would make
        // createBitmap throw, so this relies on setup() having laid the window out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

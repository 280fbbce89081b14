/*
 * Tests BlackListActivity, which lists installed apps for ticking, filters them through a search
 * action, and saves the ticked package names when OK is pressed. Two fake apps are installed
 * before each test; open() waits for the loading spinner to hide, and the helpers read labels from
 * the adapter, tick rows by label and expand the search item. The second test checks that ticks
 * made earlier survive a save made while a search hides their rows.
 */
package mobi.renrodor.appbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.elrora.appbackuppro.R;
import mobi.renrodor.common.app.AppInfo;
import mobi.renrodor.common.app.AppUtils;
import mobi.renrodor.common.app.TestApps;

@RunWith(RobolectricTestRunner.class)
public class BlackListActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestApps.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        File work = app.getCacheDir();
        File alpha = TestApps.makeApk(work, "com.example.alpha", 1, "1.0", "Alpha");
        File beta = TestApps.makeApk(work, "com.example.beta", 1, "1.0", "Beta");
        TestApps.install(app, alpha, alpha.getPath());
        TestApps.install(app, beta, beta.getPath());
    }

    /**
     * Adapter items are AppInfo; their labels are what tick() looks rows up by.
     */
    private static List<String> labels(ListAdapter adapter) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            result.add(((AppInfo) adapter.getItem(i)).getLabel());
        }
        return result;
    }

    /**
     * Depth-first search returning the first view of the given type, parent before children; null
     * when none matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static BlackListActivity open() throws Exception {
        BlackListActivity activity = Robolectric.buildActivity(BlackListActivity.class).setup().get();
        View progress = activity.findViewById(R.id.ignore_loading_progressBar);
        // Up to 600 rounds of 50 ms, about 30 seconds, for the progress bar to hide; nothing
        // asserts here, so a timeout shows up later as missing rows.
        for (int i = 0; i < 600 && progress.getVisibility() != View.GONE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private static void tick(ListView list, String label) {
        // The label must be in the current, possibly filtered, adapter.
        int position = labels(list.getAdapter()).indexOf(label);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    private static SearchView search(BlackListActivity activity) {
        // The search item is taken as the first entry of the first ActionMenuView found in the
        // window.
        MenuItem search = find(activity.getWindow().getDecorView(), ActionMenuView.class).getMenu().getItem(0);
        // Expanding the item makes its SearchView available for setting a query.
        search.expandActionView();
        return (SearchView) search.getActionView();
    }

    @Test
    public void listsTheInstalledAppsFiltersThemAndSavesTheTickedOnes() throws Exception {
        BlackListActivity activity = open();
        ListView list = (ListView) activity.findViewById(R.id.ignore_list_view);
        assertTrue(labels(list.getAdapter()).containsAll(Arrays.asList("Alpha", "Beta")));

        SearchView searchView = search(activity);
        // false submits nothing; the text change alone filters the list down to Alpha.
        searchView.setQuery("alp", false);
        assertEquals(Arrays.asList("Alpha"), labels(list.getAdapter()));

        View row = list.getAdapter().getView(0, null, list);
        // Ticks Alpha while the filter shows only it.
        list.performItemClick(row, 0, 0);
        // Clearing the query brings back the full list, and Alpha's tick must survive.
        searchView.setQuery("", false);
        assertTrue(labels(list.getAdapter()).contains("Beta"));

        activity.findViewById(R.id.blacklist_ok_button).performClick();
        // Only Alpha's package is saved, and the activity closes.
        assertEquals(Arrays.asList("com.example.alpha"), AppUtils.loadAppList(app));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void okDuringASearchKeepsTheAppsTickedBefore() throws Exception {
        // A third app, so a search can hide the two apps ticked before.
        File gamma = TestApps.makeApk(app.getCacheDir(), "com.example.gamma", 1, "1.0", "Gamma");
        TestApps.install(app, gamma, gamma.getPath());
        BlackListActivity activity = open();
        ListView list = (ListView) activity.findViewById(R.id.ignore_list_view);
        tick(list, "Alpha");
        tick(list, "Beta");
        activity.findViewById(R.id.blacklist_ok_button).performClick();
        assertEquals(Arrays.asList("com.example.alpha", "com.example.beta"), AppUtils.loadAppList(app));

        // Reopened so the saved ticks load as the starting state.
        activity = open();
        list = (ListView) activity.findViewById(R.id.ignore_list_view);
        // Only Gamma stays visible; Alpha and Beta remain ticked but hidden.
        search(activity).setQuery("gam", false);
        tick(list, "Gamma");
        activity.findViewById(R.id.blacklist_ok_button).performClick();
        List<String> saved = AppUtils.loadAppList(app);
        // All three are saved, so the hidden ticks are kept.
        assertEquals(3, saved.size());
        assertTrue(saved.containsAll(Arrays.asList("com.example.alpha", "com.example.beta", "com.example.gamma")));
    }
}

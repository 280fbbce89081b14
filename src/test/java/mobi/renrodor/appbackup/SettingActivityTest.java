/*
 * Robolectric tests drive the settings screen through its preference list. Each test gets a fresh
 * activity from setUp, clicks a preference by key, then checks stored settings, the last broadcast
 * action, the latest dialog or the next started activity. The click helper finds the row by key in
 * the list adapter, then drains the main looper so click handlers and posted work finish before
 * any assertion. TestApps.resetSingletons is called before each activity is built, so later code
 * starts from reset shared state.
 */
package mobi.renrodor.appbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.List;

import mobi.elrora.appbackuppro.R;
import mobi.renrodor.common.app.AppInfo;
import mobi.renrodor.common.app.AppInfoCache;
import mobi.renrodor.common.app.TestApps;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private Application app;
    private ActivityController<SettingActivity> controller;
    private SettingActivity activity;

    @Before
    public void setUp() throws Exception {
        // Runs before the activity is built, so the activity is created against the reset state.
        TestApps.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume, so the preference list is
        // filled before any test clicks.
        controller = Robolectric.buildActivity(SettingActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Matches only adapter items that are a Preference with this exact key; other rows are
     * skipped.
     */
    private void click(String key) {
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // The row position is passed as both position and id, and no view is passed.
                list.performItemClick(null, i, i);
                // Dialogs, broadcasts and started activities caused by the click run here, before
                // the caller asserts.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A key with no row fails loudly instead of the test silently clicking nothing.
        throw new AssertionError("no preference " + key);
    }

    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private String lastBroadcast() {
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        // Returns null when nothing was broadcast, so a failed assertEquals shows null rather than
        // throwing an index error.
        return intents.isEmpty() ? null : intents.get(intents.size() - 1).getAction();
    }

    @Test
    public void opensWithItsTitleAndEntries() {
        assertEquals("Settings", activity.getToolbar().getTitle().toString());
        // 13 counts every adapter row, so adding or removing an entry in the screen changes this
        // number.
        assertEquals(13, activity.getListView().getAdapter().getCount());
        assertEquals(SettingActivity.getBackupPath(app), activity.findPreference("setting_set_backup_path").getSummary());
        assertTrue(((CheckBoxPreference) activity.findPreference("setting_override_old_version")).isChecked());
        // The default number of versions to keep is 1.
        assertEquals(1, SettingActivity.getMaxVersionsToKeep(app));

        click("setting_set_backup_path");
        assertEquals(EditBackupPathActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The toolbar's back arrow closes the screen.
        Toolbar toolbar = activity.getToolbar();
        // The navigation icon is an ImageButton child of the toolbar, so every ImageButton child
        // is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showSystemAppsIsStoredAndReloadsTheInstalledList() {
        // The box starts unticked, so one click turns the setting on.
        click("setting_show_system_apps");

        assertTrue(SettingActivity.isShowSystemApps(app));
        assertEquals("mobi.infolife.appbackup.action.RELOAD_INSTALLED_APP_LIST", lastBroadcast());
    }

    @Test
    public void clearCacheAfterItsConfirmEmptiesTheCacheAndReloadsAllLists() {
        // The entry has a file path but is not installed, so loadByInstalled(false) returns it.
        AppInfoCache cache = AppInfoCache.getInstance(app, IconCache.getDefaultIcon(app));
        AppInfo info = new AppInfo("com.example.cached");
        info.setFilePath("/x.apk");
        cache.insert(info);

        click("setting_clear_cache");
        // The click only opens a confirm dialog; the cache still holds its entry until the
        // positive button is pressed.
        assertEquals(1, cache.loadByInstalled(false).size());
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the clearing and its broadcast complete before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(cache.loadByInstalled(false).isEmpty());
        assertEquals("mobi.infolife.appbackup.action.RELOAD_ALL_APP_LIST", lastBroadcast());
    }

    @Test
    public void aboutShowsNameAndVersionAndGetProOpensThePaidAppsStorePage() {
        click("setting_about");
        String message = shadowOf(latestDialog()).getMessage().toString();
        // The message is passed as the assertion text, so a failure shows the dialog's actual
        // message; "1.0" is the expected version name.
        assertTrue(message, message.contains(app.getString(R.string.app_name)) && message.contains("1.0"));

        click("setting_get_pro");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The referrer is the percent-encoded "utm_source=" followed by this app's package name.
        assertEquals(Uri.parse("market://details?id=" + AppConstants.packageName + "&referrer=utm_source%3D"
                + app.getPackageName()), intent.getData());
    }

    @Test
    public void aLanguageChoiceIsStoredAndRestartsTheApp() {
        click("setting_language");
        AlertDialog dialog = latestDialog();
        // Entry 0 is the automatic choice; clicking entry 3 stores the language code "es".
        assertEquals(app.getString(R.string.auto_select_language), dialog.getListView().getAdapter().getItem(0));
        shadowOf(dialog).clickOnItem(3);

        assertEquals("es", SettingActivity.getLanguage(app));
        assertEquals(new ComponentName(app, NewAppBackupActivity.class),
                shadowOf(activity).getNextStartedActivity().getComponent());
        assertTrue(activity.isFinishing());
        // The restart starts the main activity, finishes this one and kills the process;
        // ShadowProcess only records the kill, so the test JVM keeps running.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void autoBackupOfSelectedAppsWithNoneSavedPicksAppsAndIsUntickedAgain() {
        // Ticking the box opens the app picker right away.
        click("setting_auto_backup_apps");
        CheckBoxPreference pref = (CheckBoxPreference) activity.findPreference("setting_auto_backup_apps");
        assertTrue(pref.isChecked());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(BlackListActivity.class.getName(), started.getComponent().getClassName());

        // Back from the list without saving any app.
        controller.pause().resume();
        assertFalse(pref.isChecked());
    }
}

/*
 * Robolectric tests for the cloud scan screen, with three test apps installed. The scan runs off
 * the main thread and reports ScanProgress events on the default EventBus. This test subscribes as
 * well, records every stage and can hold the scan at its first GEN_ONE event through the release
 * latch, so the in-progress UI can be checked. Threat data comes from a tab-separated file whose
 * path is stored in the scan client's preferences. Tests poll the main looper until the result
 * panel or the failure status appears; tearDown always releases the latch and destroys the
 * activity.
 */
package mobi.renrodor.appbackup.virusScan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.trustlook.sdk.cloudscan.CloudScanClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mobi.elrora.appbackuppro.R;
import mobi.renrodor.common.app.TestApps;

@RunWith(RobolectricTestRunner.class)
public class CloudScanActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private ActivityController<CloudScanActivity> controller;
    private File badApk;
    /**
     * Count 1 holds the scan; start() and tearDown count it down, so no scan thread stays blocked
     * after a test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Events are added on the scan thread while the test thread reads, hence a copy-on-write list.
     */
    private final List<ScanProgress.ScanStage> stages = new CopyOnWriteArrayList<>();
    /**
     * Written on the scan thread and polled by the test thread, so it must be volatile.
     */
    private volatile String firstChecked;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        installApp("com.example.notes", "Notes");
        badApk = installApp("com.example.flashlight", "Flashlight");
        installApp("com.example.weather", "Weather");
        // Registered before any activity starts, so the first scan events are not missed.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // Frees a scan still held if the test failed before releasing it.
        release.countDown();
        if (controller != null && !controller.get().isDestroyed())
            controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsTheRiskyAppWhoseUninstallStartsTheSystemUninstall() throws Exception {
        File list = tmp.newFile("threats.txt");
        try (FileWriter w = new FileWriter(list)) {
            // The first line matches no installed APK and must be ignored; the fields are MD5, a
            // number, category, virus name and then one field per behaviour.
            w.write("some-other-md5\t9\tAdware\tAndroid.Other\tx\n");
            w.write(md5(badApk).toUpperCase() + "\t8\tTrojan\tAndroid.FakeLight.A\tSends premium SMS\tReads contacts\n");
        }
        // commit() writes the path synchronously, before the scan reads it.
        context.getSharedPreferences(CloudScanClient.PREFS, Context.MODE_PRIVATE).edit()
                .putString(CloudScanClient.THREAT_LIST_KEY, list.getPath()).commit();

        CloudScanActivity activity = startHeld();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_scan_panel).getVisibility());
        assertEquals(context.getString(R.string.scanning), text(activity, R.id.tv_scan_status));
        // firstChecked was set by onScanEvent while the scan is held, so the screen shows that
        // same app.
        assertEquals("Checking " + firstChecked, text(activity, R.id.tv_checking));
        // Progress above zero shows the first app was already counted.
        assertTrue(((AnimatingProgressBar) activity.findViewById(R.id.pb_scan)).getProgress() > 0);
        release.countDown();
        waitForResult(activity);

        assertEquals(context.getString(R.string.virus_detect), text(activity, R.id.tv_summary));
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.ll_risks)).getChildCount());
        ListView lv = (ListView) activity.findViewById(R.id.lv_results);
        assertEquals(1, lv.getAdapter().getCount());
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("Flashlight", text(row, R.id.tv_app_name));
        assertEquals("Trojan", text(row, R.id.tv_virus_cat));
        assertEquals("Virus: Android.FakeLight.A", text(row, R.id.tv_virus_name));
        // Each behaviour field becomes its own line with a leading dash.
        assertEquals("-Sends premium SMS\n-Reads contacts\n", text(row, R.id.tv_mb_detail));

        row.findViewById(R.id.tv_uninstall).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, started.getAction());
        // Uninstall starts the system delete with a package: URI for the matched app.
        assertEquals("package:com.example.flashlight", started.getDataString());
    }

    @Test
    public void showsTheUsbDebuggingRisk() throws Exception {
        // ADB is turned on before the scan starts, so it is reported as a device risk.
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 1);

        CloudScanActivity activity = start();
        waitForResult(activity);

        LinearLayout risks = (LinearLayout) activity.findViewById(R.id.ll_risks);
        assertEquals(1, risks.getChildCount());
        assertEquals(context.getString(R.string.usb_debug_title), text(risks.getChildAt(0), android.R.id.text1));
        assertEquals(context.getString(R.string.usb_debug_detail), text(risks.getChildAt(0), android.R.id.text2));
        assertEquals(0, ((ListView) activity.findViewById(R.id.lv_results)).getAdapter().getCount());
    }

    @Test
    public void reportsAllIsWellWithoutThreatListAndRiskySettings() throws Exception {
        CloudScanActivity activity = start();
        waitForResult(activity);

        // No threat list is stored and no risky setting is on, so nothing is found.
        assertEquals("Overall health: Great", text(activity, R.id.tv_summary));
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.ll_risks)).getChildCount());
        assertEquals(0, ((ListView) activity.findViewById(R.id.lv_results)).getAdapter().getCount());
    }

    @Test
    public void saysSoWhenTheScanFails() throws Exception {
        // Points at a file that does not exist, so the scan fails.
        context.getSharedPreferences(CloudScanClient.PREFS, Context.MODE_PRIVATE).edit()
                .putString(CloudScanClient.THREAT_LIST_KEY, new File(tmp.getRoot(), "missing.txt").getPath()).commit();

        CloudScanActivity activity = start();
        String failed = context.getString(R.string.scan_failed);
        // Polls for up to 3000 × 10 ms ≈ 30 s, idling each round so UI updates posted by the scan
        // are applied.
        for (int i = 0; i < 3000 && !failed.equals(text(activity, R.id.tv_scan_status)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(failed, text(activity, R.id.tv_scan_status));
        // On failure the result panel never appears.
        assertEquals(View.GONE, activity.findViewById(R.id.ll_result_panel).getVisibility());
    }

    @Test
    public void backingOutDuringTheScanCancelsIt() throws Exception {
        CloudScanActivity activity = startHeld();
        // Backing out while the scan is held finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // Released only after destroy, so the scan resumes with the screen already gone and should
        // report CANCEL, never SCAN_COMPLETE.
        release.countDown();
        // No idling is needed: stages are recorded on the scan thread, not on the main looper.
        for (int i = 0; i < 3000 && !stages.contains(ScanProgress.ScanStage.CANCEL); i++)
            Thread.sleep(10);
        assertTrue(stages.contains(ScanProgress.ScanStage.CANCEL));
        assertFalse(stages.contains(ScanProgress.ScanStage.SCAN_COMPLETE));
    }

    @Test
    public void theSecondaryProgressIsScaledLikeTheProgress() {
        // An animate count of 100 scales values: max 10 and progress 4 are read back as 400.
        AnimatingProgressBar bar = new AnimatingProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        bar.setAnimateCount(100);
        // Animation is turned off, so values are set at once and can be read back.
        bar.setAnimate(false);
        bar.setMax(10);
        bar.setProgress(4);
        bar.setSecondaryProgress(4);
        assertEquals(400, bar.getProgress());
        assertEquals(400, bar.getSecondaryProgress());
    }

    /** Runs after the screen's own subscriber; holds the scan thread at its first app while the test asks. */
    @Subscribe(priority = -1)
    public void onScanEvent(ScanProgress progress) throws InterruptedException {
        stages.add(progress.getStage());
        // No thread mode is set, so this runs on the posting scan thread and can block it; only
        // the first GEN_ONE blocks, and only while the latch is unreleased.
        if (progress.getStage() == ScanProgress.ScanStage.GEN_ONE && firstChecked == null && release.getCount() > 0) {
            firstChecked = progress.getSdkInfo().getPackageName();
            // The 10 s cap keeps a forgotten release from hanging the scan thread for good.
            release.await(10, TimeUnit.SECONDS);
        }
    }

    private CloudScanActivity start() {
        // Releasing first means the scan is never held and runs straight through.
        release.countDown();
        controller = Robolectric.buildActivity(CloudScanActivity.class,
                new Intent(context, CloudScanActivity.class)).setup();
        return controller.get();
    }

    /** Starts the screen and returns once the scan is held at its first app, that app shown. */
    private CloudScanActivity startHeld() throws InterruptedException {
        controller = Robolectric.buildActivity(CloudScanActivity.class,
                new Intent(context, CloudScanActivity.class)).setup();
        // Polls for up to about 30 s for the subscriber to see the first app, then idles to apply
        // the UI updates posted up to the hold.
        for (int i = 0; i < 3000 && firstChecked == null; i++)
            Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private void waitForResult(CloudScanActivity activity) throws InterruptedException {
        View panel = activity.findViewById(R.id.ll_result_panel);
        // Polls up to about 30 s, idling each round, because the scan finishes off the main
        // thread.
        for (int i = 0; i < 3000 && panel.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_scan_panel).getVisibility());
    }

    /**
     * Accepts either a row view or the activity itself.
     */
    private static String text(Object parent, int id) {
        View v = parent instanceof View ? ((View) parent).findViewById(id)
                : ((CloudScanActivity) parent).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private File installApp(String packageName, String label) throws Exception {
        // Builds an APK with version code 1 and name "1.0", and installs it with its own path as
        // the source, so its bytes can be read.
        File apk = TestApps.makeApk(tmp.getRoot(), packageName, 1, "1.0", label);
        TestApps.install(context, apk, apk.getPath());
        return apk;
    }

    private static String md5(File f) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()));
        // The digest is read as a positive number, and %032x pads it with leading zeros to 32 hex
        // digits.
        return String.format("%032x", new BigInteger(1, digest));
    }
}

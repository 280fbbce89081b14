/*
 * Builds the device, installed apps and backup folder that the main-screen tests run against.
 * prepareDevice mounts external storage with free space and a connected Wi-Fi network. installApps
 * installs three generated APKs. installAppsAndBackups calls both and then fills backupDir() with
 * two APK copies and one metadata backup. awaitList is the shared wait: it advances the main
 * looper until a tab's ListView shows rows. Callers run prepareDevice before anything touches
 * storage, and run installApps before copying from its work folder.
 */
package mobi.renrodor.appbackup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import mobi.elrora.appbackuppro.R;
import mobi.renrodor.common.app.ApkUtils;
import mobi.renrodor.common.app.TestApps;

/**
 * Installed test apps (real APKs) and a backup folder for the main screen: Alpha and Beta
 * installed, Gamma installed but protected; the folder holds Beta's APK, Delta's APK (not
 * installed) and Gamma's metadata backup.
 */
class MainScreenFixture {

    static File backupDir() {
        // The folder under the external storage directory, so it moves whenever a test points that
        // directory somewhere else.
        return new File(Environment.getExternalStorageDirectory(), "Mobi_Usage_AppBackup");
    }

    /**
     * A device's state: external storage mounted with 2 GB free, Wi-Fi connected (the shadow leaves
     * the network type names unset; the transfer server reads them).
     */
    static void prepareDevice(Context context) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric's StatFs uses 4096-byte blocks, so 500000 available blocks gives about 2.05
        // GB free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        // Every network the manager reports gets a type name: "WIFI" for the Wi-Fi entry and
        // "MOBILE" for any other.
        for (NetworkInfo network : connectivity.getAllNetworkInfo()) {
            ReflectionHelpers.setField(network, "mTypeName",
                    network.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
    }

    static void installApps(Context context) throws Exception {
        // Runs before any install, so the three installs below start from TestApps' reset state.
        TestApps.resetSingletons();
        File work = new File(context.getCacheDir(), "apks");
        // makeApk writes each APK under work as <package>-<versionCode>/app.apk;
        // installAppsAndBackups and the tests read Alpha's and Beta's files back from those paths.
        File alpha = TestApps.makeApk(work, "com.example.alpha", 2, "2.0", "Alpha");
        TestApps.install(context, alpha, alpha.getPath());
        File beta = TestApps.makeApk(work, "com.example.beta", 5, "1.5", "Beta");
        TestApps.install(context, beta, beta.getPath());
        // An APK path that exists but can't be read as a file: a protected app.
        File gamma = TestApps.makeApk(work, "com.example.gamma", 1, "1.0", "Gamma");
        // The work directory is given as Gamma's APK path, and it is a directory rather than an
        // APK file.
        TestApps.install(context, gamma, work.getPath());
    }

    static void installAppsAndBackups(Context context) throws Exception {
        // Storage must be mounted before backupDir is created, so device preparation comes first.
        prepareDevice(context);
        installApps(context);
        File dir = backupDir();
        dir.mkdirs();
        File work = new File(context.getCacheDir(), "apks");
        // Beta's installed APK, named <package>-<versionCode>.apk in the folder, so the restore
        // tab lists a backup of an app that is installed.
        Files.copy(new File(work, "com.example.beta-5/app.apk").toPath(), new File(dir, "com.example.beta-5.apk").toPath());
        // Delta is only generated, never installed, so its backup stands for an app missing from
        // the device.
        File delta = TestApps.makeApk(work, "com.example.delta", 3, "3.1", "Delta");
        Files.copy(delta.toPath(), new File(dir, "com.example.delta-3.apk").toPath());
        // Gamma cannot be copied as an APK, so it goes into the folder through backupProtectedApp
        // with the default icon.
        ApkUtils.backupProtectedApp(ApkUtils.getInstalledAppInfo(context, "com.example.gamma",
                IconCache.getDefaultIcon(context)), dir.getPath(), null);
    }

    /** Runs the main looper until the tab's list shows rows; gives up after some seconds. */
    static ListView awaitList(Activity activity, int tab) {
        // Tab 0 is the backup (installed) list and any other value is the restore (archived) list.
        ListView list = activity.findViewById(tab == 0 ? R.id.installed_app_list_view : R.id.archived_app_list_view);
        // At most 1000 rounds of 50 ms looper time plus a 20 ms real sleep, which gives background
        // loaders about 20 seconds of wall time before the AssertionError.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Loaded means an adapter is set, the list is visible, and it has at least one child
            // beyond its header views.
            if (list.getAdapter() != null && list.getVisibility() == View.VISIBLE
                    && list.getChildCount() > list.getHeaderViewsCount()) {
                // One more frame: the tab strip is laid out again after the counts change.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                return list;
            }
            pause();
        }
        throw new AssertionError("the list of tab " + tab + " did not load");
    }

    /**
     * A real sleep, so threads outside the main looper can make progress between looper steps. An
     * interrupt turns into a test failure.
     */
    static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}

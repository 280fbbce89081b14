package mobi.renrodor.common.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;

import storage.volume.VolumeManagerFactory;

/**
 * Real APK files made with aapt, installed through Robolectric's package manager.
 */
public class TestApps {

    public static File makeApk(File dir, String packageName, int versionCode, String versionName, String label)
            throws IOException, InterruptedException {
        File work = new File(dir, packageName + "-" + versionCode);
        work.mkdirs();
        File manifest = new File(work, "AndroidManifest.xml");
        try (FileWriter w = new FileWriter(manifest)) {
            w.write("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + packageName
                    + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"" + versionName
                    + "\"><application android:label=\"" + label + "\"/></manifest>");
        }
        File apk = new File(work, "app.apk");
        Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
                .redirectErrorStream(true).start();
        if (p.waitFor() != 0 || !apk.exists()) throw new IOException("aapt failed for " + packageName);
        return apk;
    }

    /** Installs (or updates) the package the APK holds, with its sourceDir at sourceDir. */
    public static PackageInfo install(Context context, File apk, String sourceDir) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        info.applicationInfo.sourceDir = sourceDir;
        info.applicationInfo.publicSourceDir = sourceDir;
        shadowOf(context.getPackageManager()).installPackage(info);
        return info;
    }

    /**
     * Drops the app info cache and volume manager singletons, which would otherwise outlive each
     * test's application.
     */
    public static void resetSingletons() throws ReflectiveOperationException {
        Field field = AppInfoCache.class.getDeclaredField("instance");
        field.setAccessible(true);
        AppInfoCache cache = (AppInfoCache) field.get(null);
        if (cache != null) cache.close();
        field.set(null, null);
        field = VolumeManagerFactory.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }
}

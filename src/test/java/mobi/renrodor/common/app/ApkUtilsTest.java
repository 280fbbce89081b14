/*
 * Robolectric tests for the APK backup helpers, run on real files in the app's cache and external
 * files directories. Apps are built and installed through TestApps and read back with
 * getInstalledAppInfo. They are then backed up into backupDir, listed by scanBackupDir, and
 * restored or deleted. The tests cover a plain copy, a metadata backup when the APK path cannot be
 * read, pruning to a version limit, and moveFile's replace flag.
 */
package mobi.renrodor.common.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import mobi.renrodor.appbackup.IconCache;

@RunWith(RobolectricTestRunner.class)
public class ApkUtilsTest {
    private Application app;
    private Bitmap icon;
    private File work;
    private String backupDir;

    @Before
    public void setUp() throws Exception {
        // AppInfoCache is used later, so reset state is needed first.
        TestApps.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        icon = IconCache.getDefaultIcon(app);
        work = app.getCacheDir();
        backupDir = new File(app.getExternalFilesDir(null), "backup").getPath();
    }

    /**
     * The source dir is passed separately from the APK, so a test can point the install at a path
     * that cannot be read.
     */
    private AppInfo installed(File apk, String sourceDir, String packageName) throws Exception {
        TestApps.install(app, apk, sourceDir);
        return ApkUtils.getInstalledAppInfo(app, packageName, icon);
    }

    @Test
    public void backupCopiesTheApkOnceAndTheScanListsItUntilDeleted() throws Exception {
        File apk = TestApps.makeApk(work, "com.example.one", 3, "1.3", "One");
        AppInfo info = installed(apk, apk.getPath(), "com.example.one");
        List<Long> reported = new ArrayList<>();

        // With a limit of 1, the callback gets the copied byte count.
        assertTrue(ApkUtils.backupAppLimited(app, info, backupDir, true, 1, icon, reported::add));
        File copy = new File(backupDir, info.getFileName());
        // The copy is byte-for-byte the installed APK.
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(copy.toPath()));
        // For this small file the total arrives in a single call equal to the APK's length.
        assertEquals(Arrays.asList(apk.length()), reported);

        List<AppInfo> scanned = ApkUtils.scanBackupDir(app, backupDir, icon);
        assertEquals(1, scanned.size());
        assertEquals("One", scanned.get(0).getLabel());
        assertEquals("1.3", scanned.get(0).getVersionName());
        assertEquals(3, scanned.get(0).getVersionCode());

        // Restored from a non-activity context: the installer starts in a new task and may read the file.
        ApkUtils.installOrOpen(app, scanned.get(0));
        int flags = shadowOf(app).getNextStartedActivity().getFlags();
        // The flags are exactly these two: a new task because the context is the Application, plus
        // read permission on the file URI.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, flags);

        // The same version again: nothing is copied.
        copy.setLastModified(1000);
        assertTrue(ApkUtils.backupAppLimited(app, info, backupDir, true, 1, icon, null));
        // An unchanged timestamp proves the file was not rewritten; a null callback is accepted.
        assertEquals(1000, copy.lastModified());
        assertEquals(1, new File(backupDir).list().length);

        // Deleting removes both the file and the package's cache entries.
        assertTrue(ApkUtils.deleteApkFile(app, scanned.get(0), icon));
        assertFalse(copy.exists());
        assertTrue(AppInfoCache.getInstance(app, icon).loadForPackage("com.example.one", false).isEmpty());
    }

    @Test
    public void protectedAppGetsAMetadataBackupThatTheScanReadsBack() throws Exception {
        File apk = TestApps.makeApk(work, "com.example.locked", 7, "7.0", "Locked");
        // An APK path that exists but can't be read as a file.
        File unreadable = new File(work, "locked.apk");
        // A directory sits at the path, so the path exists but cannot be read as a file, which
        // marks the app as protected.
        unreadable.mkdirs();
        AppInfo info = installed(apk, unreadable.getPath(), "com.example.locked");
        assertTrue(info.isProtected());

        assertTrue(ApkUtils.backupAppLimited(app, info, backupDir, true, 1, icon, null));
        // Only the file named by getBackupFileName is written, with no APK copy.
        assertEquals(Arrays.asList(info.getBackupFileName()), Arrays.asList(new File(backupDir).list()));

        List<AppInfo> scanned = ApkUtils.scanBackupDir(app, backupDir, icon);
        assertEquals(1, scanned.size());
        AppInfo backup = scanned.get(0);
        assertEquals("com.example.locked", backup.getPackageName());
        assertEquals("Locked", backup.getLabel());
        assertEquals("7.0", backup.getVersionName());
        assertEquals(7, backup.getVersionCode());
        assertNotNull(backup.getIconData());
        // The icon is read back from the backup, not the default icon passed in.
        assertNotSame(icon, backup.getIconData());
        // Scanned backups are not marked installed.
        assertFalse(backup.isInstalled());
        // The unzipped info.json and icon.png are gone again.
        assertEquals(1, new File(backupDir).list().length);
    }

    @Test
    public void keepsTheNewestVersionsAndDeletesOlderOnesBeyondTheLimit() throws Exception {
        // Versions 1 to 3 with a limit of 2: backing up version 3 deletes version 1, leaving files
        // named package_versionCode.apk.
        for (int version = 1; version <= 3; version++) {
            File apk = TestApps.makeApk(work, "com.example.multi", version, "v" + version, "Multi");
            AppInfo info = installed(apk, apk.getPath(), "com.example.multi");
            assertTrue(ApkUtils.backupAppLimited(app, info, backupDir, true, 2, icon, null));
        }

        assertEquals(new HashSet<>(Arrays.asList("com.example.multi_2.apk", "com.example.multi_3.apk")),
                new HashSet<>(Arrays.asList(new File(backupDir).list())));
    }

    @Test
    public void moveFileReplacesAnExistingFileOnlyWhenAskedTo() throws Exception {
        File from = new File(work, "from");
        File to = new File(work, "to");
        from.mkdirs();
        to.mkdirs();
        Files.write(new File(from, "a.apk").toPath(), "new".getBytes());
        Files.write(new File(to, "a.apk").toPath(), "old".getBytes());

        // Without replace the move fails and both files stay as they were.
        assertFalse(AppUtils.moveFile(from + "/a.apk", to.getPath(), "a.apk", false));
        assertEquals("old", new String(Files.readAllBytes(new File(to, "a.apk").toPath())));
        assertTrue(new File(from, "a.apk").exists());

        // With replace the target is overwritten and the source is removed, so this is a move
        // rather than a copy.
        assertTrue(AppUtils.moveFile(from + "/a.apk", to.getPath(), "a.apk", true));
        assertEquals("new", new String(Files.readAllBytes(new File(to, "a.apk").toPath())));
        assertFalse(new File(from, "a.apk").exists());
    }
}

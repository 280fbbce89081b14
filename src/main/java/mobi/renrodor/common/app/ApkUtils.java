/*
 * Backs up Android apps and reads them back, using PackageManager, the file system and the shared
 * AppInfoCache. A normal app is backed up by copying its APK into the backup directory, parsing
 * the copy and inserting it into the cache. A protected app is instead zipped with an info.json
 * and icon.png built from its metadata. The scan methods rebuild the cache from installed packages
 * or backup files, and the install, open and settings helpers only build and start intents.
 * BackupLogger collects text only between start() and flush().
 */
package mobi.renrodor.common.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import mobi.renrodor.appbackup.AppBackupUtils;
import mobi.renrodor.appbackup.SettingActivity;
import mobi.renrodor.appbackup.backup.BackupDialog;

public class ApkUtils {
    /**
     * Temporary file names written beside the archive when zipping a protected app's metadata and
     * expected beside it again after unzipping in readBackupAppInfo.
     */
    public static String infoFileName = "info.json";

    public static String iconFileName = "icon.png";
    /**
     * Shared by every backup method, so each log line lands in whatever session was last started.
     */
    public static final BackupLogger logger = new BackupLogger();

    public static class BackupLogger {
        /**
         * Null outside a session; log() drops messages while it is null.
         */
        private StringBuilder buffer = null;

        public void start() {
            buffer = new StringBuilder();
        }

        public String flush() {
            if (buffer != null) {
                String result = "\n--start backup log--\n"
                        + buffer.toString() + "\n--end backup log--\n";
                // Resetting to null ends the session, so a second flush without start() returns
                // the fixed "no backup log" text.
                buffer = null;
                return result;
            } else {
                return "no backup log";
            }
        }

        public void log(String msg) {
            if (buffer != null) {
                Log.d("BackupLogger", msg);
                buffer.append(msg);
                buffer.append("\n");
            }
        }
    }

    public static void clearCache(Context ctx, boolean installed, Bitmap defaultIcon) {
        AppInfoCache cache = AppInfoCache.getInstance(ctx, defaultIcon);
        cache.clearByInstalled(installed);
    }

    /**
     * Returns null for a file PackageManager cannot parse, and deletes that file as a side effect;
     * callers treat null as a failed copy or an unreadable backup.
     */
    private static AppInfo readApkFile(Context ctx, File file, Bitmap defaultIcon) {
        PackageManager pm = ctx.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(file.getPath(), 0);
        AppInfo result;
        if (info != null) {
            String packageName = info.packageName;

            // The archive's ApplicationInfo carries no source path, so both fields are pointed at
            // the file so that loadLabel and getApplicationIcon can read resources from the
            // archive itself.
            info.applicationInfo.sourceDir = file.getPath();
            info.applicationInfo.publicSourceDir = file.getPath();

            String label = info.applicationInfo.loadLabel(pm).toString()
                    .trim();
            Drawable icon = null;

            // Icon loading failures, OutOfMemoryError included, leave icon null so the default
            // bitmap is used below.
            try {
                icon = pm.getApplicationIcon(info.applicationInfo);

            } catch (OutOfMemoryError e) {
            } catch (Exception ignored) {
            }

            result = new AppInfo(packageName);
            result.setLabel(label);

            result.setVersionCode(info.versionCode);
            result.setVersionName(info.versionName);
            result.setSize(file.length());
            result.setLastModified(file.lastModified());
            result.setFilePath(file.getAbsolutePath());

            if (icon != null) {
                // The icon is scaled to a square of the platform launcher-icon size, with
                // defaultIcon passed along for the conversion.
                int iconSize = ctx.getResources().getDimensionPixelSize(
                        android.R.dimen.app_icon_size);
                result.setIcon(icon, iconSize, iconSize, defaultIcon);
            } else {
                result.setIcon(defaultIcon);
            }
        } else {
            file.delete();
            result = null;
        }
        return result;
    }

    /**
     * Throws NameNotFoundException when the package is not installed; getInstalledAppList skips
     * such packages.
     */
    public static AppInfo getInstalledAppInfo(Context ctx, String packageName, Bitmap defaultIcon) throws PackageManager.NameNotFoundException {
        AppInfo item = new AppInfo(packageName);
        PackageManager pm = ctx.getPackageManager();

        PackageInfo pkgInfo = pm.getPackageInfo(packageName, 0);

        String label = pkgInfo.applicationInfo.loadLabel(pm).toString().trim();
        item.setVersionName(pkgInfo.versionName);
        item.setVersionCode(pkgInfo.versionCode);
        item.setLabel(label);

        int iconSize = ctx.getResources().getDimensionPixelSize(
                android.R.dimen.app_icon_size);
        if (pkgInfo.applicationInfo != null) {
            item.setIcon(pkgInfo.applicationInfo.loadIcon(pm), iconSize,
                    iconSize, defaultIcon);
        }

        // Size, modification time and path are only filled when the APK path exists on disk, so
        // they stay unset otherwise.
        File srcFile = new File(pkgInfo.applicationInfo.sourceDir);
        if (srcFile.exists()) {
            item.setSize(srcFile.length());
            item.setLastModified(srcFile.lastModified());
            item.setFilePath(pkgInfo.applicationInfo.sourceDir);
        }

        item.setInstalled(true);
        return item;
    }

    public static boolean isApi8() {
        // True only on API 8, not on later levels; openAppSettings relies on this to pick the
        // extra used by that release.
        return getSdkVersion() == Build.VERSION_CODES.FROYO;
    }

    public static boolean isApi9OrAbove() {
        return getSdkVersion() >= Build.VERSION_CODES.GINGERBREAD;
    }

    /**
     * From Android N a plain file URI cannot be handed to another app, so a FileProvider content
     * URI with a read grant is used; older releases get the file URI directly.
     */
    public static void installFromFile(Context ctx, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(ctx, "mobi.elrora.appbackuppro.provider", file);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file),
                    "application/vnd.android.package-archive");
        }
        ctx.startActivity(intent);
    }

    /**
     * Any failure to start the installer, such as no activity handling the intent, is only logged.
     */
    public static void installApk(Context ctx, String apkPath) {
        try {
            Uri uri = Uri.fromFile(new File(apkPath));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            ctx.startActivity(intent);
        } catch (Exception e) {
            Log.d("", "#################" + e.getMessage());
        }
    }

    /**
     * Tries the store link built with the flag true first; if starting it throws, the link built
     * with false is started, and a second failure propagates.
     */
    public static void openStoreLink(Context ctx, String packageName) {
        try {
            ctx.startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(AppBackupUtils.store.getMarketLink(packageName, ctx.getPackageName(), true))));
        } catch (Exception e) {
            ctx.startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(AppBackupUtils.store.getMarketLink(packageName, ctx.getPackageName(), false))));
        }
    }

    public static void openMarketPage(Context ctx, String packageName) {
        ctx.startActivity(new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://market.android.com/details?id=" + packageName)));
    }

    /**
     * Three cases: API 9 and above use the public details action with a package URI; API 8 targets
     * the settings class with a "pkg" extra; older releases target the same class with a different
     * extra name.
     */
    public static void openAppSettings(Context ctx, String packageName) {
        Intent appDetailsIntent = null;
        if (ApkUtils.isApi9OrAbove()) {
            appDetailsIntent = new Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        } else {
            String pkg = "com.android.settings";
            String cls = "com.android.settings.InstalledAppDetails";
            appDetailsIntent = new Intent(Intent.ACTION_VIEW);
            appDetailsIntent.setClassName(pkg, cls);
        }

        if (ApkUtils.isApi8()) {
            appDetailsIntent.putExtra("pkg", packageName);
        } else if (ApkUtils.isApi9OrAbove()) {
            appDetailsIntent.setData(Uri.parse("package:" + packageName));
        } else {
            appDetailsIntent.putExtra(
                    "com.android.settings.ApplicationPkgName", packageName);
        }
        ctx.startActivity(appDetailsIntent);

    }

    /**
     * Starts the system uninstall prompt; removal itself is up to the user.
     */
    public static void uninstallApp(Context ctx, String packageName) {
        Uri packageUri = Uri.parse("package:" + packageName);
        ctx.startActivity(new Intent(Intent.ACTION_DELETE, packageUri));
    }

    public static void installOrOpen(Context ctx, AppInfo item) {
        // Installed items and metadata backups open their store page; others are installed from
        // their backed-up file.
        if (item.isInstalled() || item.isProtected()) {
            openMarketPage(ctx, item.getPackageName());
        } else {
            File file = new File(item.getFilePath());
            installFromFile(ctx, file);
        }
    }

    /**
     * @param backupDir path to backup info files
     */
    public static boolean backupProtectedApp(AppInfo appInfo, String backupDir, BackupDialog.SizeListener sizeListener) {
        if (appInfo == null) {
            return false;
        }

        if (!appInfo.isInstalled()) {
            return false;
        }

        boolean result = false;

        File backupDirFile = new File(backupDir);
        // The result of mkdirs is not checked; the exists() test below decides whether anything is
        // written.
        if (!backupDirFile.exists()) {
            backupDirFile.mkdirs();
        }

        String infoFilePath = backupDir + "/" + infoFileName;
        String iconFilePath = backupDir + "/" + iconFileName;

        String backupFileName = appInfo.getBackupFileName();
        String backupFilePath = backupDir + "/" + backupFileName;

        if (backupDirFile.exists()) {
            if (AppUtils.writeTextFile(infoFilePath, appInfo.getInfoJson()) && AppUtils.writeIconFile(iconFilePath, appInfo.getIconData())
                    && AppUtils.zipFiles(backupFilePath, new String[]{infoFilePath, iconFilePath}, sizeListener)) {
                result = true;
            }

            File infoFile = new File(infoFilePath);
            if (infoFile.exists()) {
                infoFile.delete();
            }

            File iconFile = new File(iconFilePath);
            if (iconFile.exists()) {
                iconFile.delete();
            }
        }

        return result;
    }

    /**
     * Returns true without copying when a file with the app's backup name already exists in
     * backupDir.
     */
    public static boolean backupApp(Context context, AppInfo appInfo,
                                    String backupDir, Bitmap defaultIcon, BackupDialog.SizeListener sizeListener) {
        if (appInfo == null) {
            return false;
        }

        // Protected apps get the metadata archive from backupProtectedApp rather than a copy of
        // the APK.
        if (appInfo.isProtected()) {
            logger.log("protected");
            return backupProtectedApp(appInfo, backupDir, sizeListener);
        }

        AppInfoCache cache = AppInfoCache.getInstance(context, defaultIcon);

        // For normal apps the destination name comes from getFileName, unlike the protected path,
        // which uses getBackupFileName.
        String backupFileName = appInfo.getFileName();

        String backupFilePath = backupDir + "/" + backupFileName;
        boolean result = true;

        File destFile = new File(backupFilePath);

        if (!destFile.exists()) {
            logger.log("dest file not exists");
            File sourceFile = new File(appInfo.getFilePath());

            // A missing source path usually means the cached path is stale, so the path is
            // refreshed from PackageManager once; a second miss is only logged and the copy below
            // then fails.
            if (!sourceFile.exists()) {
                logger.log("source file not exists");
                updateAppInfo(context, appInfo);

                sourceFile = new File(appInfo.getFilePath());
                if (!sourceFile.exists()) {
                    logger.log("source file not exists 2");
                }
            }

            if (AppUtils.copyFileToDir(sourceFile, backupDir, backupFileName, logger, sizeListener)) {

                // The copied file, not the installed APK, is parsed so the cache entry points at
                // the backup; if parsing fails readApkFile deletes the copy and the backup counts
                // as failed.
                AppInfo infoToInsert = readApkFile(context, destFile, defaultIcon);

                if (infoToInsert != null) {
                    // A failed cache insert is only logged and the backup still reports success.
                    if (!cache.insert(infoToInsert)) {
                        logger.log("failed to insert apk info to db");
                    }
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
        } else {
            logger.log("file exists");
        }
        return result;
    }

    public static boolean backupApp(Context context, AppInfo appInfo,
                                    String backupDir, boolean backupOldVersions, int numberOfOldVersionsKept, Bitmap defaultIcon) {
        return backupAppLimited(context, appInfo, backupDir, backupOldVersions, numberOfOldVersionsKept, defaultIcon, null);
    }

    /**
     * Checks the cached backups of the same package before copying, optionally pruning older
     * versions, and returns true without copying when an identical backup already exists.
     */
    public static boolean backupAppLimited(Context context, AppInfo appInfo, String backupDir, boolean backupOldVersions,
                                           int numberOfOldVersionsKept, Bitmap defaultIcon, BackupDialog.SizeListener sizeListener) {

        if (appInfo == null) {
            logger.log("appInfo is null");
            return false;
        }

        logger.log("backupApp: " + appInfo.getPackageName());
        AppInfoCache cache = AppInfoCache.getInstance(context, defaultIcon);

        List<AppInfo> existingVersions = cache.loadForPackage(appInfo.getPackageName(), false);
        int numberOfOldVersions = 0;

        boolean alreadyArchived = false;

        for (int i = 0, n = existingVersions.size(); i < n; i++) {
            // Only backups with a lower version code count as old. With numberOfOldVersionsKept =
            // 2, the first older one found makes the count 1 and is kept (1 > 1 is false); the
            // second makes it 2 and is deleted, as is every later one. Which ones survive depends
            // on the order loadForPackage returns.
            if (backupOldVersions && appInfo.getVersionCode() > existingVersions.get(i).getVersionCode()) {
                numberOfOldVersions++;

                if (numberOfOldVersions > numberOfOldVersionsKept - 1) {
                    deleteApkFile(context, existingVersions.get(i), defaultIcon);
                }

            } else {
                // Equal or newer versions, and every entry when pruning is off, are only compared
                // with isSameAs to detect an existing backup.
                if (appInfo.isSameAs(existingVersions.get(i))) {
                    alreadyArchived = true;
                }
            }
        }

        if (alreadyArchived) {
            logger.log("app archived");
            if (sizeListener != null) {
                // The listener still gets the app size so progress totals include skipped apps.
                sizeListener.onSizeReported(appInfo.getSize());
            }
            return true;
        }
        return backupApp(context, appInfo, backupDir, defaultIcon, sizeListener);
    }

    /**
     * The cache entry is removed only when the file existed and File.delete succeeded, so a
     * missing file leaves its entry in place and returns false.
     */
    public static boolean deleteApkFile(Context context, AppInfo appInfo, Bitmap defaultIcon) {
        if (appInfo == null) {
            return false;
        }

        boolean result = false;
        File file = new File(appInfo.getFilePath());

        if (file.exists()) {
            result = file.delete();
        }
        if (result) {
            AppInfoCache cache = AppInfoCache.getInstance(context, defaultIcon);
            cache.remove(appInfo);
        }

        return result;
    }

    /**
     * Refreshes path and version in place from the installed package; if the package is gone or
     * memory runs out, appInfo keeps its old values.
     */
    public static void updateAppInfo(Context ctx, AppInfo appInfo) {
        PackageManager pm = ctx.getPackageManager();

        try {
            PackageInfo info = pm.getPackageInfo(appInfo.getPackageName(), 0);
            appInfo.setFilePath(info.applicationInfo.sourceDir);
            appInfo.setVersionCode(info.versionCode);
            appInfo.setVersionName(info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            System.gc();
        }
    }

    /**
     * Returns the API Level of this device.
     */
    public static int getSdkVersion() {
        // Parses the legacy string form of the API level, so a value such as "8" becomes 8.
        return Integer.parseInt(Build.VERSION.SDK);
    }

    /**
     * Returns null when the archive is missing, when either extracted file is absent, or when the
     * JSON does not parse. The entry's path is set to the archive, not the extracted files, and
     * the extracted files are deleted in every case.
     */
    public static AppInfo readBackupAppInfo(File file, Bitmap defaultIcon) {
        if (!file.exists()) {
            return null;
        }

        AppInfo result = null;

        AppUtils.unzipFile(file);

        String fileDir = file.getParentFile().getAbsolutePath();
        String infoFilePath = fileDir + "/" + infoFileName;
        String iconFilePath = fileDir + "/" + iconFileName;

        File infoFile = new File(infoFilePath);
        File iconFile = new File(iconFilePath);


        if (infoFile.exists() && iconFile.exists()) {

            String json = AppUtils.readTextFile(infoFile);

            result = AppInfo.fromJson(json);

            if (result != null) {
                result.setFilePath(file.getAbsolutePath());

                Bitmap bitmap = AppUtils.loadBitmap(iconFile);

                result.setIcon(bitmap != null ? bitmap : defaultIcon);
            }
        }

        if (infoFile.exists()) {
            infoFile.delete();
        }
        if (iconFile.exists()) {
            iconFile.delete();
        }

        return result;
    }

    /**
     * Matches both extensions case-insensitively; like File.listFiles, returns null when the
     * argument is not a readable directory.
     */
    public static File[] listBackupFiles(File file) {
        return file.listFiles(new FileFilter() {

            @Override
            public boolean accept(File file) {
                return file.getName()
                        .toLowerCase()
                        .endsWith(AppInfo.APK_EXTENSION)
                        ||
                        file.getName()
                                .toLowerCase()
                                .endsWith(AppInfo.BACKUP_EXTENSION);
            }
        });
    }

    /**
     * Files with neither extension yield null.
     */
    public static AppInfo parseFile(Context ctx, File file, Bitmap defaultIcon) {
        AppInfo result = null;
        if (file.getName().toLowerCase().endsWith(AppInfo.APK_EXTENSION)) {
            result = readApkFile(ctx, file, defaultIcon);
        } else if (file.getName().toLowerCase()
                .endsWith(AppInfo.BACKUP_EXTENSION)) {
            result = readBackupAppInfo(file, defaultIcon);
        }
        return result;
    }

    /**
     * Returns the cached uninstalled entries unless the cache is empty or the directory holds a
     * different nonzero number of backup files, in which case every file is reparsed. Since &&
     * binds tighter than ||, a cache of 5 entries with 6 files triggers a rescan, while an empty
     * directory keeps the 5 cached entries.
     */
    public static List<AppInfo> scanBackupDir(Context ctx, String backupDir, Bitmap defaultIcon) {
        List<AppInfo> result = new ArrayList<>();
        File file = new File(backupDir);
        if (file.exists() && file.isDirectory()) {
            AppInfoCache cache = AppInfoCache.getInstance(ctx, defaultIcon);
            result = cache.loadByInstalled(false);

            File[] fileList = ApkUtils.listBackupFiles(file);

            if (result.size() == 0
                    || fileList != null && fileList.length > 0
                    && result.size() != fileList.length) {
                result.clear();

                if (fileList != null && fileList.length > 0) {
                    for (File f : fileList) {
                        AppInfo item = parseFile(ctx, f, defaultIcon);
                        if (item != null) {
                            result.add(item);
                        }
                    }
                }
                if (result.size() > 0) {
                    // Only a non-empty rescan replaces the cache, and only rescanned entries get
                    // marked when an installed entry of the same app exists.
                    cache.replaceAll(result, false);
                    for (AppInfo info : result) {
                        if (cache.hasInstalledEntry(info)) {
                            info.setMarked(true);
                        }
                    }
                }
            }

        }

        return result;
    }

    /**
     * The archived flag mirrors whether the cache holds an uninstalled entry matching this app.
     */
    public static void refreshUninstalledEntry(Context ctx, AppInfo appInfo, Bitmap defaultIcon) {
        AppInfoCache cache = AppInfoCache.getInstance(ctx, defaultIcon);
        if (cache.hasUninstalledEntry(appInfo)) {
            appInfo.setArchived(true);
        } else {
            appInfo.setArchived(false);
        }
    }

    /**
     * Builds the list from cached installed entries where possible; packages not yet cached are
     * read from PackageManager, appended to the working list and inserted into the cache in one
     * batch at the end.
     */
    public static List<AppInfo> getInstalledAppList(final Context ctx, Bitmap defaultIcon) {
        AppInfoCache cache = AppInfoCache.getInstance(ctx, defaultIcon);
        List<AppInfo> installedAppList = cache.loadByInstalled(true);

        PackageManager pm = ctx.getPackageManager();
        List<PackageInfo> packageList = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);

        List<AppInfo> scanResult = new ArrayList<>();
        List<AppInfo> newAppsList = new ArrayList<>();

        for (PackageInfo pkgInfo : packageList) {
            // Packages with an empty source path are skipped entirely.
            boolean systemApp = (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;

            // System apps under /system/ or /vendor/ are listed only when the setting allows it
            if (!TextUtils.isEmpty(pkgInfo.applicationInfo.sourceDir) &&
                    (!systemApp ||
                            (!(pkgInfo.applicationInfo.sourceDir.startsWith("/system/") ||
                                    pkgInfo.applicationInfo.sourceDir.startsWith("/vendor/")))
                            || SettingActivity.isShowSystemApps(ctx))) {
                AppInfo app = null;
                // Linear search by package name, so each package costs a pass over the cached
                // list.
                for (int i = 0; i < installedAppList.size(); i++) {
                    String cachedPackageName = installedAppList.get(i).getPackageName();

                    if (cachedPackageName.equals(pkgInfo.packageName)) {
                        app = installedAppList.get(i);
                        break;
                    }
                }

                if (app == null) {
                    try {
                        app = ApkUtils.getInstalledAppInfo(ctx, pkgInfo.applicationInfo.packageName, defaultIcon);
                        installedAppList.add(app);
                        newAppsList.add(app);
                    } catch (PackageManager.NameNotFoundException ignored) {
                    } catch (OutOfMemoryError e) {
                        // A package that fails with OutOfMemoryError is skipped for this scan and
                        // is not cached.
                        System.gc();
                    }
                }
                if (app != null) {
                    scanResult.add(app);
                }
            }
        }

        if (newAppsList.size() > 0) {
            cache.insertAll(newAppsList, true);
        }

        return scanResult;
    }


    /**
     * Makes up to three attempts, sleeping 100 ms after each RuntimeException, including the last;
     * after three failures an empty list is returned instead of throwing.
     */
    public static List<PackageInfo> getInstalledPackagesRetry(final Context ctx) {
        int attempts = 0;
        while (attempts < 3) {
            attempts++;
            try {
                return ctx.getPackageManager().getInstalledPackages(
                        PackageManager.GET_PERMISSIONS
                                | PackageManager.GET_PROVIDERS);
            } catch (RuntimeException e) {
                try {
                    Thread.sleep(100);
                } catch (Exception ignored) {
                }
            }
        }
        return new ArrayList<>();
    }

    public static void clearDatabase(Context ctx, Bitmap defaultIcon) {
        AppInfoCache cache = AppInfoCache.getInstance(ctx, defaultIcon);
        cache.clearAll();
    }




    public interface ProgressCallback {
        void onFileProcessed(int index, String fileName);
        boolean isCancelled();
    }

    /**
     * The cache's uninstalled entries are cleared first, even when files is null, so the next
     * scanBackupDir rescans from disk. Cancellation is checked before each file, so the file in
     * progress always finishes; the callback gets the index and the file's old absolute path.
     */
    public static void moveFiles(Context ctx, List<File> files, String toDir, ProgressCallback progressCallback, Bitmap defaultIcon, boolean progressCallbackEnabled) {
        AppInfoCache cache = AppInfoCache.getInstance(ctx, defaultIcon);
        cache.clearByInstalled(false);

        if (files == null) {
            return;
        }

        int n = files.size();

        for (int i = 0; i < n; i++) {
            if (progressCallback != null && progressCallback.isCancelled()) {
                break;
            }

            File f = files.get(i);
            AppUtils.moveFile(f.getPath(), toDir, f.getName(), progressCallbackEnabled);

            if (progressCallback != null) {
                progressCallback.onFileProcessed(i, f.getAbsolutePath());
            }
        }
    }

    /**
     * Directories contribute their backup files; any other path, even one that does not exist, is
     * added as it is.
     */
    public static List<File> collectApkFiles(List<String> dirs) {
        List<File> files = new ArrayList<>();

        for (int i = 0, n = dirs.size(); i < n; i++) {
            File targetDir = new File(dirs.get(i));

            if (targetDir.isDirectory()) {
                File[] dirFiles = ApkUtils.listBackupFiles(targetDir);
                if (dirFiles != null) {
                    for (File file : dirFiles)
                        files.add(file);
                }
            } else {
                files.add(targetDir);
            }

        }
        return files;
    }

    /**
     * Deletes each listed path that is not an ancestor of targetDir; the trailing slash keeps
     * "/a/b" from matching "/a/bc". With targetDir "/a/b/c", "/a/b" is kept and "/x" is deleted.
     * File.delete fails quietly on non-empty directories.
     */
    public static void deleteFilesNotIn(List<String> dirs, String targetDir) {
        for (int i = 0, n = dirs.size(); i < n; i++) {
            String dir = dirs.get(i);
            if (!dir.endsWith("/")) {
                dir += "/";
            }
            if (!targetDir.startsWith(dir)) {
                File fileToDelete = new File(dirs.get(i));
                fileToDelete.delete();
            }
        }
    }

    /**
     * Scans every launcher activity on the device and returns the first one in the package, or an
     * empty string when there is none.
     */
    public static String getLauncherActivity(final Context ctx, String packageName) {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        PackageManager pm = ctx.getPackageManager();
        List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo info : apps) {
            if (info.activityInfo.packageName.equals(packageName)) {
                return info.activityInfo.name;
            }
        }
        return "";
    }

    public static void launchApp(Context ctx, String selectedPackName) {
        Intent myIntent = new Intent();
        // With an empty class name from getLauncherActivity, starting fails and the
        // ActivityNotFoundException is only printed.
        myIntent.setClassName(selectedPackName, getLauncherActivity(ctx, selectedPackName));
        myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        try {
            ctx.startActivity(myIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Static helpers for a backup app: finding writable external storage, building backup paths,
 * starting email, share and store intents, showing dialogs and toasts, and applying a chosen
 * language. Backup paths resolve through getBackupPath, then getStorageRoot, then hasExternalSd
 * and isExternalSdMounted, and the last runs the "mount" command through execCommand.
 * getBackupDirectory instead asks VolumeManagerFactory for the primary volume, so the two paths
 * can differ. Every intent launcher swallows exceptions from startActivity except the fallback in
 * openStorePage. The only persistent state touched is the "virus_scan_notified" preference.
 */
package mobi.renrodor.appbackup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import storage.volume.StorageVolume;
import storage.volume.VolumeManagerFactory;
import mobi.renrodor.common.app.AppInfo;
import mobi.elrora.appbackuppro.R;

public class AppBackupUtils {
    /**
     * The market that builds every store link here, used by openStorePage and shareApp.
     */
    public static final AppMarket store = AppMarket.google;

    /**
     * Uses the system display density, not that of any given context; for example, 16 dp at
     * density 2.75 gives round(44.0) = 44 px.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Takes the third whitespace-separated field of each line in vold.fstab that contains
     * "dev_mount". Returns an empty list when the file is absent.
     */
    private static ArrayList<String> getStoragePaths(){
        ArrayList<String> pathArr = new ArrayList<String>();
        File vold_fstab = new File("/system/etc/vold.fstab");
        if(vold_fstab.exists()) {
            BufferedReader reader = null;
            FileReader freader = null;
            try {
                freader = new FileReader(vold_fstab);
                reader = new BufferedReader(freader);
                String line = reader.readLine();
                while (line != null) {
                    if (line.contains("dev_mount")) {
                        String[] lineElements = line.split("\\s+");
                        // A matching line with fewer than three fields throws here, and the catch
                        // below ends the scan while keeping the paths found so far.
                        pathArr.add(lineElements[2]);
                    }

                    line = reader.readLine();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Each reader is closed in its own try, so a failure closing one still lets the
                // other be closed.
                if (freader != null) {
                    try {
                        freader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return pathArr;
    }

    /**
     * The state MEDIA_MOUNTED alone gives true. MEDIA_REMOVED falls back to probing each fstab
     * mount point, and any other state gives false.
     */
    public static boolean isStorageWritable(Context context) {
        boolean extStorageAvailable = false;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // We can read and write the media
            extStorageAvailable = true;
        } else if (Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
            ArrayList<String> pathArr = getStoragePaths();
            for(String path : pathArr){
                File externalDir = new File(path);
                if(externalDir.isDirectory() && externalDir.canWrite()) {
                    // The timestamp makes the probe name unlikely to exist already, and mkdirs
                    // returns false for an existing directory, so true shows a real write.
                    String time = new SimpleDateFormat("ddMMyyyy_HHmmss").format(new Date());
                    File testFile = new File(externalDir, "test_"
                            + time);
                    if (testFile.mkdirs()) {
                        extStorageAvailable = true;
                        // The probe is removed, and the loop still goes on to try every remaining
                        // path.
                        testFile.delete();
                    }
                }
            }
        } else {
            extStorageAvailable = false;
        }

        return extStorageAvailable;
    }

    /**
     * Example: with base "/storage/emulated/0" and external_sd both present and listed in mount
     * output, this gives "/storage/emulated/0/external_sd". If the folder is missing, or present
     * but unlisted, it gives the base path.
     */
    public static String getStorageRoot(){
        if(!hasExternalSd())
            return getExternalStoragePath();
        else{
            if(isExternalSdMounted())
                return getExternalStoragePath() + "/external_sd";
        }
        return getExternalStoragePath();
    }

    public static boolean hasExternalSd(){
        File file = new File(getExternalStoragePath() + "/external_sd");
        return file.exists() ;
    }

    public static boolean isExternalSdMounted(){
        // A plain substring test on the mount output. An empty result from a failed execCommand
        // yields false.
        String result = execCommand("mount");
        int index = result.indexOf("external_sd");
        if (index >= 0)
            return true;
        else
            return false;
    }

    public static void showSdCardNotMountedToast(Context context) {
        showToastRes(context, R.string.sd_card_not_mounted, Toast.LENGTH_SHORT);
    }

    public static void showNoItemSelectedToast(Context context) {
        showToastRes(context, R.string.no_item_selected, Toast.LENGTH_SHORT);
    }

    /**
     * Runs the command without a shell and reads only its standard output, to end of stream, in
     * 1024-byte chunks. Each chunk is decoded with the platform default charset. On IOException it
     * returns "", because result is set only after the full read.
     */
    public static String execCommand(String command){
        String result = "";
        try {
            Runtime runtime = Runtime.getRuntime();
            Process process = runtime.exec(command);

            InputStream inputStream = process.getInputStream();
            byte[] buffer = new byte[1024];
            int bytesRead;
            StringBuilder output = new StringBuilder();
            // Blocks until the child closes its output.
            while (true) {
                bytesRead = inputStream.read(buffer, 0, buffer.length);
                if (bytesRead == -1)
                    break;
                output.append(new String(buffer, 0, bytesRead));
            }
            result = output.toString();
            // Ends the child and closes its streams.
            process.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static void noOp(String s) {
        // do nothing
    }

    public static void killApp(Context context){
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Returns the stored flag and then sets it. The first call returns false and stores true, and
     * later calls return true. commit writes synchronously.
     */
    public static boolean consumeVirusScanNotified(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        boolean notified = settings.getBoolean("virus_scan_notified", false);
        if(!notified)
            settings.edit().putBoolean("virus_scan_notified", true).commit();
        return notified;
    }

    /**
     * Follows the external_sd choice of getStorageRoot, unlike getBackupDirectory, which uses the
     * primary volume.
     */
    public static String getBackupPath() {
        return getStorageRoot() + "/Mobi_Usage_AppBackup";
    }

    public static void shareMultiple(Context mContext, String targetEmail, String subject, String text, ArrayList<Uri> uris, String attachType) {
        // With no URIs nothing is launched, so callers get no chooser and no error.
        if (uris == null || uris.size() == 0)
            return;

        Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        if(targetEmail != null)
            sendIntent.setData(Uri.parse("mailto:" + targetEmail));

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);

        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // setType alone would clear the mailto data set above.
        if(attachType != null)
            sendIntent.setDataAndType(sendIntent.getData(), attachType);

        try {
            mContext.startActivity(Intent.createChooser(sendIntent, mContext.getResources().getString(R.string.send_multi_title)));
        } catch (Exception ex) {
        }
    }

    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }


    /**
     * The body holds fileName, then the device model, SDK level and app version, then a debug
     * block. That block gives the backup path and whether it exists, the external storage
     * directory, and the volume description.
     */
    public static void sendFeedbackEmail(Context context, String fileName){
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:" + context.getString(R.string.supportemail)));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(mobi.renrodor.advertise.R.string.app_name) + " Feedback");
        String info = fileName + "\n\n--info--\nPhone model: " + android.os.Build.MODEL
                + "\nSys Version: " + android.os.Build.VERSION.SDK
                + "\nApp Version: " +  AppBackupUtils.getAppVersion(context);

        File externalRootDir = Environment.getExternalStorageDirectory();
        // This path comes from SettingActivity and can differ from getBackupPath in this class.
        String localBkPath = SettingActivity.getBackupPath(context);
        String debugInfo = "\n\n--debug--"
                + "\nbackup path: " + localBkPath + " (exists: " + (new File(localBkPath)).exists() + ")"
                + "\n\n--getExternalStorage--\n" + (externalRootDir == null ? "null" : externalRootDir.getAbsolutePath())
                + "\n" + VolumeManagerFactory.getInstance(context).describe();
        emailIntent.putExtra(Intent.EXTRA_TEXT, info + debugInfo);
        try {
            context.startActivity(emailIntent);
        } catch (Exception ex) {
        }
    }



    public static void sendEmail(Context mContext, String recipient, String subject, String text){
        // Passing a null path means no EXTRA_STREAM is added.
        sendEmailWithAttachment(mContext, recipient, subject, text, null, "text/plain");
    }

    public static void sendEmailWithAttachment(Context mContext, String recipient, String subject, String text, String pathToOurFile, String attachType) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        if(recipient != null)
            sendIntent.setData(Uri.parse("mailto:" + recipient));

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);

        if(pathToOurFile != null)
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + pathToOurFile));

        // setType alone would clear the mailto data set above.
        if(attachType != null)
            sendIntent.setDataAndType(sendIntent.getData(), attachType);

        try {
            mContext.startActivity(Intent.createChooser(sendIntent, mContext.getResources().getString(R.string.send_multi_title)));
        } catch (Exception ex) {
        }
    }

    /**
     * Gives "" when no primary volume exists. For example, mount point "/storage/emulated/0" gives
     * "/storage/emulated/0/Mobi_Usage_AppBackup".
     */
    public static String getBackupDirectory(Context context) {
        StorageVolume volume = VolumeManagerFactory.getInstance(context).getPrimaryVolume();
        return (volume == null) ? "" : joinPath(volume.getMountPoint(), "Mobi_Usage_AppBackup");
    }

    /**
     * Tries the link built with true, and on any exception retries with the link built with false.
     * The retry is not caught, so its failure reaches the caller.
     */
    public static void openStorePage(Context context, String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse(store.getMarketLink(packageName, context.getPackageName(), true))));
        } catch(Exception e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse(store.getMarketLink(packageName, context.getPackageName(), false))));
        }
    }

    /**
     * Example: "/sdcard/a/b.apk" with base "/sdcard" gives "a/b.apk", and "/sdcard" itself gives
     * "". A path that doesn't start with basePath gives null.
     */
    public static String getRelativePath(String absolutePath, String basePath) {
        if(absolutePath.startsWith(basePath)) {
            String baseWithSlash = (basePath.endsWith("/")) ? basePath : basePath + "/";
            // Math.min covers a path equal to the base. "/sdcard" has length 7 and "/sdcard/" has
            // length 8, so substring(7) gives "".
            return absolutePath.substring(Math.min(baseWithSlash.length(), absolutePath.length()));
        }
        return null;
    }

    public static void showAlertRes(Context context, final int title, final int message) {
        showAlert(context, context.getString(title), context.getString(message));
    }

    public static void showAlert(Context context, final CharSequence title,
            final CharSequence message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        // The listener does nothing, and the dialog dismisses itself on the button press.
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }

    public static void showToastRes(Context context, final int message, final int duration) {
        showToast(context, context.getString(message), duration);
    }

    /**
     * One intent is built up front and shared by both buttons. Yes appends the debug block and No
     * sends only the info, so a dialog dismissed any other way sends nothing.
     */
    public static void confirmSendDebugInfo(final Context context, String fileName){
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:" + context.getString(R.string.supportemail)));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(mobi.renrodor.advertise.R.string.app_name) + " Feedback");
        final String info = fileName + "\n\n--info--\nPhone model: " + android.os.Build.MODEL
                + "\nSys Version: " + android.os.Build.VERSION.SDK
                + "\nApp Version: " +  AppBackupUtils.getAppVersion(context);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.send_debug_info_confirm_title);
        builder.setMessage(R.string.send_debug_info_confirm_message);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The debug block is gathered when Yes is pressed, not when the dialog is built.
                File externalRootDir = Environment.getExternalStorageDirectory();
                String localBkPath = SettingActivity.getBackupPath(context);
                String debugInfo = "\n\n--debug--"
                        + "\nbackup path: " + localBkPath + " (exists: " + (new File(localBkPath)).exists() + ")"
                        + "\n\n--getExternalStorage--\n" + (externalRootDir == null ? "null" : externalRootDir.getAbsolutePath())
                        + "\n" + VolumeManagerFactory.getInstance(context).describe();
                emailIntent.putExtra(Intent.EXTRA_TEXT, info + debugInfo);
                try {
                    context.startActivity(emailIntent);
                } catch (Exception ex) {
                }
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                emailIntent.putExtra(Intent.EXTRA_TEXT, info);
                try {
                    context.startActivity(emailIntent);
                } catch (Exception ex) {
                }
            }
        });
        builder.show();
    }

    /**
     * Example: "/mnt/sdcard/" with "/Backup" gives "/mnt/sdcard/Backup", and "/mnt/sdcard" with
     * "Backup" gives the same. Only one leading slash is stripped from path2.
     */
    public static String joinPath(String path1, String path2) {
        String basePath = (path1.endsWith("/")) ? path1 : path1 + "/";
        String appendPath = (path2.startsWith("/")) ? path2.substring(1) : path2;
        return basePath + appendPath;
    }

    public static void showToast(Context context, final CharSequence message, final int duration) {
        Toast toast = Toast.makeText(context, message, duration);
        // getView can return null, so the background is styled only when the toast has a view.
        if (toast.getView() != null) {
            toast.getView().setBackgroundResource(R.drawable.toast_bg);
        }
        toast.show();
    }

    public static void shareApp(Context context, AppInfo item) {
        // The empty recipient still sets "mailto:" as data, and the package name is passed as both
        // of getMarketLink's first two arguments.
        sendEmail(context, "", item.getLabel(), store.getMarketLink(item.getPackageName(), item.getPackageName(), false));
    }

    public static String getAppVersion(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        try {
            // Any lookup failure gives "Beta".
            return packageManager.getPackageInfo(packageName, 0).versionName;
        } catch (Exception e) {
            return "Beta";
        }
    }

    /**
     * "auto" leaves the locale alone. "pt_BR" gives Locale("pt", "BR"), "de" gives Locale("de"),
     * and only the first two underscore parts are used. It changes the JVM default and the base
     * context's resources, so views inflated earlier keep their old strings.
     */
    public static void applyLanguage(Activity activity) {
        String languageToLoad = SettingActivity.getLanguage(activity);
        if(!TextUtils.equals(languageToLoad, "auto"))
        {
            Locale locale;
            if(languageToLoad.contains("_")) {
                String []items = languageToLoad.split("_");
                locale = new Locale(items[0], items[1]);
            }
            else
                locale = new Locale(languageToLoad);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            activity.getBaseContext().getResources().updateConfiguration(config,
                    activity.getBaseContext().getResources().getDisplayMetrics());
        }
    }

}

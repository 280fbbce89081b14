/*
 * Sends info and error messages to Android's log under one fixed tag, so they can be filtered
 * together.
 */
package mobi.renrodor.appbackup;

import android.util.Log;

/**
 * Log wrapper for the app's own messages.
 */
public class AppLog {
    private static final String TAG = "AppBackup";

    public static void logInfo(String msg) {
        Log.i(TAG, msg);
    }

    public static void logException(String msg) {
        Log.e(TAG, msg);
    }
}

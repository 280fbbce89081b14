/*
 * Debug logging to Logcat, written only while the static enabled flag is true; otherwise calls to
 * log do nothing.
 */
package mobi.renrodor.advertise.util;

import android.util.Log;

public class AdLog {
    private static boolean enabled;


    /**
     * tag为分类标识
     */
    public static void log(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }
}

/*
 * Adds a package name to a string set in private preferences; a name that is already there is kept
 * only once.
 */
package mobi.renrodor.appbackup;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Packages whose auto backup waits for writable storage, kept in preferences across restarts.
 */
public class PendingAppStore {
    private static final String PREFS = "pending_apps";
    private static final String KEY = "packages";

    public static void addPendingPackage(Context context, String packageName) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Copies the stored set first, because the set returned by getStringSet must not be
        // modified in place.
        Set<String> packages = new HashSet<>(sp.getStringSet(KEY, new HashSet<String>()));
        packages.add(packageName);
        // commit writes synchronously, and its result is ignored.
        sp.edit().putStringSet(KEY, packages).commit();
    }
}

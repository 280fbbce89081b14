/*
 * Lazily builds one shared Bitmap and keeps it in a static field for the life of the process.
 * getDefaultIcon is synchronized so that concurrent first calls, such as one from a background
 * task and one from the UI, build it only once.
 */
package mobi.renrodor.appbackup;

import android.content.Context;
import android.graphics.Bitmap;

import mobi.renrodor.common.app.AppUtils;

/**
 * The icon used for apps and backups whose own icon can't be loaded: the system's default app
 * icon at the launcher icon size, made once.
 */
public class IconCache {
    private static Bitmap defaultIcon;

    public static synchronized Bitmap getDefaultIcon(Context context) {
        if (defaultIcon == null) {
            int size = context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
            // scaleDrawable returns null on failure; defaultIcon then stays null, the next call
            // tries again, and callers may receive null.
            defaultIcon = AppUtils.scaleDrawable(context.getPackageManager().getDefaultActivityIcon(), size, size, true);
        }
        return defaultIcon;
    }

    /**
     * Makes the icon ahead of its first use; a failure is only logged.
     */
    public static void loadDefaultIconQuietly(Context context) {
        try {
            getDefaultIcon(context);
        } catch (Exception e) {
            AppLog.logException("loadDefaultIcon: " + e);
        }
    }
}

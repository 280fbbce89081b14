/*
 * Storage-permission checker whose list is chosen once, when the class loads, and shared by every
 * instance; it answers with request code 10002.
 */
package app.permission;

import android.Manifest;
import android.content.Context;
import android.os.Build;

public class StoragePermissionChecker extends PermissionChecker {
    private static String[] permissions;

    static {
        // From API 16 (JELLY_BEAN) the list holds both write and read external storage; older
        // releases get write only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            permissions = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
        } else {
            permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
    }

    public StoragePermissionChecker()
    {
        super();
    }
    public StoragePermissionChecker(Context context)
    {
        super(context);
    }
    @Override
    public String[] getPermissions() {
        return permissions;
    }

    @Override
    public int getRequestCode() {
        return 10002;
    }
}

/*
 * Permission checker for a list passed at construction, which falls back to the same storage pair
 * as StoragePermissionChecker when the list is empty; its request code 10000 is distinct from the
 * storage checker's 10002.
 */
package app.permission;

import android.Manifest;
import android.content.Context;
import android.os.Build;

public class VarargPermissionChecker extends PermissionChecker {
    private String[] permissions;

    public VarargPermissionChecker(Context context, String... permissions)
    {
        super(context);
        this.permissions = permissions;
        // Must run after the field is assigned, because it tests the given array's length; for
        // example new VarargPermissionChecker(ctx) ends up with the storage permissions.
        initDefaultPermissions();
    }
    // Falls back to the storage permissions when none were given
    private void initDefaultPermissions()
    {
        if (permissions.length > 0)
            return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            permissions = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
        } else {
            permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
    }
    @Override
    public String[] getPermissions() {
        return permissions;
    }

    @Override
    public int getRequestCode() {
        return 10000;
    }
}

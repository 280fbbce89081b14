/*
 * Checks and requests Android runtime permissions through EasyPermissions, with each subclass
 * supplying the permission list and request code. Each checker is bound to one Context at
 * construction, and only an Activity context can request.
 */
package app.permission;

import android.app.Activity;
import android.content.Context;

import app.context.ContextHolder;
import mobi.elrora.common.sherlock.R;
import pub.devrel.easypermissions.EasyPermissions;

public abstract class PermissionChecker {
    private Context context;

    public PermissionChecker() {
        // Reads ContextHolder once, so setContext must run first, and a later setContext does not
        // reach this checker.
        context = ContextHolder.getContext();
    }

    public PermissionChecker(Context context) {
        this.context = context;
    }

    public abstract String[] getPermissions();

    public abstract int getRequestCode();

    public boolean hasPermissions() {
        String[] permissions = getPermissions();
        // An empty permission list counts as granted without asking EasyPermissions.
        if (permissions.length <= 0)
            return true;
        return EasyPermissions.hasPermissions(context, permissions);
    }

    /**
     * Returns false when nothing is missing; otherwise it starts a request with the rationale
     * string and returns true.
     */
    public boolean requestPermissions() {
        if (hasPermissions())
            return false;

        if (!(context instanceof Activity))
            throw new IllegalArgumentException("requestPermissions needs Context must instanceof Activity");

        EasyPermissions.requestPermissions((Activity) context, context.getResources().getString(R.string.please_grant_permission), getRequestCode(), getPermissions());

        return true;
    }
}

/*
 * Checks that StoragePermissionChecker asks for both storage permissions only when they are
 * missing, and that the system's answer reaches the activity's EasyPermissions callbacks split
 * into granted and denied lists. Robolectric records each request on the activity's shadow. The
 * test feeds a result back by calling onRequestPermissionsResult itself. A third test guards a
 * string id shared between two R classes.
 */
package app.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

@RunWith(RobolectricTestRunner.class)
public class StoragePermissionCheckerTest {

    /** Hands the result on to EasyPermissions as the main screen does. */
    public static class CallbackActivity extends Activity implements EasyPermissions.PermissionCallbacks {
        /**
         * Filled by onPermissionsGranted and onPermissionsDenied; each test reads them after
         * feeding a result.
         */
        final List<String> granted = new ArrayList<>();
        final List<String> denied = new ArrayList<>();

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // The super call keeps the platform handling. EasyPermissions then sorts the
            // permissions by their grant values and calls onPermissionsGranted and
            // onPermissionsDenied on this activity.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        }

        @Override
        public void onPermissionsGranted(int requestCode, List<String> perms) {
            granted.addAll(perms);
        }

        @Override
        public void onPermissionsDenied(int requestCode, List<String> perms) {
            denied.addAll(perms);
        }
    }

    @Test
    public void asksForStorageAndHandsGrantAndDenialToTheActivity() {
        CallbackActivity activity = Robolectric.buildActivity(CallbackActivity.class).setup().get();
        StoragePermissionChecker checker = new StoragePermissionChecker(activity);

        // Neither permission is granted yet, so true here means a request was started.
        assertTrue(checker.requestPermissions());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        assertArrayEquals(storage, request.requestedPermissions);
        // The code the request went out with; the simulated result below is sent back under the
        // same code.
        assertEquals(10002, request.requestCode);

        // Write is granted and read is denied, so each callback list should get exactly one
        // permission.
        activity.onRequestPermissionsResult(request.requestCode, storage,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), activity.granted);
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE), activity.denied);
    }

    @Test
    public void grantedPermissionsStartNoRequest() {
        CallbackActivity activity = Robolectric.buildActivity(CallbackActivity.class).setup().get();
        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);

        assertFalse(new StoragePermissionChecker(activity).requestPermissions());
        // No request is recorded at all when both permissions were already granted.
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void theRationaleIdPinnedInSherlockRIsTheAppsOwnString() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        assertEquals(activity.getString(mobi.elrora.appbackuppro.R.string.please_grant_permission),
                activity.getString(mobi.elrora.common.sherlock.R.string.please_grant_permission));
        // The app's generated id must equal this literal. Resource ids can shift when resources
        // are added or removed, and this check fails before the other R class's id comes to name a
        // different string.
        assertEquals(2131427522, mobi.elrora.appbackuppro.R.string.please_grant_permission);
    }
}

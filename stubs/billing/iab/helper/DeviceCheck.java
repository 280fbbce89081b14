package billing.iab.helper;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the in-app billing helper. There is no billing service here: setup reports billing as
 * unavailable, no purchase result is handled, and every copy is unpaid. Only a test's own call to
 * setProVersion may change that.
 */
public class DeviceCheck {

    public interface Listener {
        void onResult(DeviceCheckResult result);
    }

    private static boolean proVersion;

    public DeviceCheck(Context context, String base64PublicKey) {
    }

    public void setListener(Listener listener) {
        listener.onResult(new DeviceCheckResult(false));
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static boolean isProVersion() {
        return proVersion;
    }

    /**
     * For tests only: the stand-in can make no purchase.
     */
    public static void setProVersion(boolean paid) {
        proVersion = paid;
    }
}

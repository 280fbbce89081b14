package kits.sdk.core.setup;

import android.app.Activity;
import android.util.Log;

import services.kit.core.ServiceKit;

/**
 * Stand-in for the service-kit setup (not served): starting a kit only logs it.
 */
public class KitSetup {

    public static void start(Activity activity, ServiceKit kit) {
        Log.d("KitSetup", "start " + kit.getClass().getSimpleName() + " for " + activity.getClass().getSimpleName());
    }
}

package base.app.config;

import android.content.Context;

/**
 * Run first at the application's start.
 */
public class ConfigInit {

    /**
     * DeviceCheck answers from the billing helper's purchase state, which needs nothing from the
     * context, so there is nothing to hand over.
     */
    public static void init(Context context) {
    }
}

/*
 * Forwards the ads question to the billing helper's paid-copy check.
 */
package base.app.config;

/**
 * Ads are off only in a paid copy.
 */
public class DeviceCheck {

    public static boolean isAdsDisabled() {
        return billing.iab.helper.DeviceCheck.isProVersion();
    }
}

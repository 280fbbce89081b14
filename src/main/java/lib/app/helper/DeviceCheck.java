/*
 * The static check forwards to the app-wide ads check, and the instance method holds no resources
 * to free.
 */
package lib.app.helper;

/**
 * Checks on this copy of the app. The exit ad is left out only in a paid copy, which the ads check
 * reads from the same purchase state.
 */
public class DeviceCheck {

	public static boolean shouldSkipExitAd() {
		return base.app.config.DeviceCheck.isAdsDisabled();
	}

	/**
	 * Holds nothing, so there is nothing to free.
	 */
	public void release() {
	}
}

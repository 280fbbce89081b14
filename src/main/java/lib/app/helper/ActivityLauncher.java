/*
 * Starts the given activity class from an activity with an explicit intent.
 */
package lib.app.helper;

import android.app.Activity;
import android.content.Intent;

public class ActivityLauncher {

	public static void launch(Activity activity, Class<?> activityClass) {
		activity.startActivity(new Intent(activity, activityClass));
	}
}

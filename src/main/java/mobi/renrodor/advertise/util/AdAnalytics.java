/*
 * Logs two fixed popup events to Firebase Analytics, each with an int "value" parameter of 1.
 */
package mobi.renrodor.advertise.util;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AdAnalytics {

    public static void logStaticPopup(Context ctx) {
        logEvent(ctx, "ad_static_popwindow", 1);
    }
    public static void logButtonClick(Context ctx) {
        logEvent(ctx, "btn_ad_popwindow_click", 1);
    }

    private static void logEvent(Context ctx, String event, int value) {

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
        if (firebaseAnalytics == null) return;
        // Only values from 1 to 86,400, the seconds in a day, are sent; both callers pass 1, so
        // their events go out whenever getInstance returns an instance.
        if (value > 0 && value <= 24 * 60 * 60) {
            Bundle bundle = new Bundle();
            bundle.putInt("value", value);
            Log.d("firebase analysis", event + value);
            firebaseAnalytics.logEvent(event, bundle);
        }
    }

}

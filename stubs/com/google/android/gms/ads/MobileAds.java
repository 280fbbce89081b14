package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for Google Mobile Ads' MobileAds: there is no ads service to start, so initialize does
 * nothing and the other stand-ins serve test ads at once.
 */
public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}

package com.google.android.gms.ads.formats;

/**
 * Stand-in for Google Mobile Ads' NativeContentAd: the AdLoader stand-in serves no content ads.
 */
public abstract class NativeContentAd extends NativeAd {

    public abstract Image getLogo();
}

package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdListener: the ad events the app overrides, each doing nothing here.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }

    public void onAdClicked() {
    }
}

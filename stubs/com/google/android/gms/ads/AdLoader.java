package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;

import java.util.Collections;

/**
 * Stand-in for Google Mobile Ads' AdLoader: each request is answered on the main thread with a plain
 * app-install test ad made from the request: headline and body name the ad unit id, a call to action,
 * and solid-colour placeholder icon and image.
 */
public class AdLoader {

    private final String adUnitId;
    private final NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallAdListener;

    private AdLoader(Builder builder) {
        adUnitId = builder.adUnitId;
        appInstallAdListener = builder.appInstallAdListener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (appInstallAdListener == null) return;
                appInstallAdListener.onAppInstallAdLoaded(new NativeAppInstallAd("Test ad " + adUnitId,
                        "A test ad for the ad unit " + adUnitId, "Install",
                        image(Color.rgb(0x43, 0xA0, 0x47)),
                        Collections.singletonList(image(Color.rgb(0x1E, 0x88, 0xE5)))));
            }
        });
    }

    private static NativeAd.Image image(final int color) {
        return new NativeAd.Image() {
            @Override
            public Drawable getDrawable() {
                return new ColorDrawable(color);
            }
        };
    }

    public static class Builder {
        private final String adUnitId;
        private NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallAdListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
            appInstallAdListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}

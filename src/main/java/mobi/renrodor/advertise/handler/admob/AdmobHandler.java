/*
 * Chain handler that loads ads through the Google Mobile Ads SDK. Interstitials are requested and
 * shown as soon as they load. For native ads it first tries a cached app-install ad for the same
 * item id; otherwise it builds an AdLoader, records a pending cache entry, and on load wraps the
 * ad as AdmobAppInstallAdData, delivers a view built by adView and stores the data with
 * setLoadedData. Load errors, exceptions while wrapping or delivering a native ad, and a cached ad
 * from another placement all go through handleError so the next handler can try.
 */
package mobi.renrodor.advertise.handler.admob;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;

import mobi.renrodor.advertise.cache.AdCacheItem;
import mobi.renrodor.advertise.cache.AdCacheStore;
import mobi.renrodor.advertise.common.ads.AdType;
import mobi.renrodor.advertise.common.data.AdmobAppInstallAdData;
import mobi.renrodor.advertise.common.data.CoverImageAdData;
import mobi.renrodor.advertise.handler.AbstractAdHandler;
import mobi.renrodor.advertise.interf.AdCallback;
import mobi.renrodor.advertise.util.AdLog;
import mobi.renrodor.advertise.view.AdBaseView;
import mobi.renrodor.advertise.view.glide.DefaultAdView;

public class AdmobHandler extends AbstractAdHandler {
    public static String handlerId = AdCacheStore.HandlerId.ADMOB_HANDLER_ID.getCode();
    private String tag = "AdmobHandler";
    /**
     * Set by cancel(), which also clears active in the base class.
     */
    boolean cancelled = false;
    private InterstitialAd interstitialAd;

    AdLoader.Builder nativeLoader = null;

    public AdmobHandler(Context context, String itemId, String placementId, AdCallback callback, AdBaseView adView, AdType adType, Boolean enableCache) {
        super(context, itemId, placementId, callback, adView, adType,enableCache);
    }

    @Override
    public void loadInterstitialAd() {
        // A new InterstitialAd is made on each call; the listener's show() uses whatever the field
        // holds when the ad loads.
        interstitialAd = new InterstitialAd(context);

        AdLog.log(tag, "~~~~~~~loadInterstitialAd~~~~~mAdPlacementId:" + placementId);
        interstitialAd.setAdUnitId(placementId);
        interstitialAd.loadAd(new AdRequest.Builder()
                .build());
        //加载完成后立即展示
        interstitialAd.setAdListener(new AdListener() {
            public void onAdFailedToLoad(int errorCode) {
                handleError("errorCode:" + errorCode);
            }

            public void onAdClosed() {
            }

            public void onAdOpened() {
            }

            public void onAdLoaded() {
                // After cancel nothing is reported. Success is sent with a null view and data,
                // then interstitialAd.show() runs. Exceptions from either are swallowed.
                if (cancelled) {
                    return;
                }
                try {
                    callback.onLoadAdSuccess(itemId, null, null);
                    interstitialAd.show();
                } catch (Exception e) {
                }
            }

            public void onAdClicked() {
            }
        });


    }


    /**
     * An exception while building the view or reporting success goes to handleError, so the next
     * handler loads or the callback gets the error.
     */
    private void deliverAd(String itemId, CoverImageAdData admobAdData, AdCallback callback){
        if(cancelled){
            return;
        }
        try {
            // Falls back to DefaultAdView when no view was supplied and keeps it in the field for
            // later deliveries.
            if (adView == null) {
                adView = new DefaultAdView(context);
            }
            View adLayoutView = adView.initView(admobAdData);
            AdLog.log(tag, "~~~~~~~~~~~onAdLoadedSuccess ~~~~~~~~~~admobAdData:" + admobAdData);

            // Checked after the view is built, so a cancel that happens during initView drops the
            // result without a callback.
            if (!active) {
                return;
            }

            callback.onLoadAdSuccess(itemId, adLayoutView, admobAdData);

        }catch (Exception ex){
            AdLog.log(tag, "~~~~~~~~~~~onAdLoadedSuccess ~:" + ex.getMessage());
            handleError("deliver failed: " + ex);
        }

    }

    @Override
    protected void loadNativeAd() {

        AdCacheItem adCacheItem = findAvailableCacheItem();

        //使用缓存中可用的广告
        if (adCacheItem != null) {
            AdLog.log(tag, "~~~~~~~~~~~~~~~~~~~~get cacheItem:" + adCacheItem);

            // findAvailableCacheItem ignores the placement id, so the entry may belong to another
            // handler for this item; this handler then steps aside through handleError instead of
            // requesting its own ad.
            if (!adCacheItem.getPlacementId().equalsIgnoreCase(placementId)) {
                handleError("Has [" + itemId + "] cache，but not admob OR just exist admob request");
            } else {

                // The cast relies on entries with this placement id holding AdmobAppInstallAdData,
                // which is what the load listener below stores.
                AdmobAppInstallAdData admobAdData = (AdmobAppInstallAdData) adCacheItem.getCachedAd();
                AdLog.log(tag, "~~~~~~~~~~~loadAd ~~~~~~~~~~success get recent admobAdData:" + admobAdData);
                deliverAd(itemId, admobAdData, callback);

            }
            return;
        }

        AdLog.log(tag, "~~~~~~~loadNativeAd ~~~~~mAdPlacementId:" + placementId);
        nativeLoader = new AdLoader.Builder(this.context,
                placementId);


        //广告加载成功回调
        nativeLoader.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
            public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
                AdLog.log(tag, "~~~~~~~NativeAppInstallAd load success from SERVER~~~~~mAdPlacementId:" + placementId +
                        ",mIscancel:" + cancelled);

                try {
                    // A null headline, body or call to action throws here. It is caught below and
                    // passed to handleError; nothing is delivered or cached.
                    AdmobAppInstallAdData admobAdData = new AdmobAppInstallAdData(itemId,
                            null, nativeAppInstallAd.getHeadline().toString(),
                            nativeAppInstallAd.getBody().toString(),
                            nativeAppInstallAd.getCallToAction().toString(), nativeAppInstallAd);

                    //发送成功回调
                    if (!cancelled) {
                        deliverAd(itemId, admobAdData, callback);
                    }
                    // Stored even when cancelled, so a later request for this item can reuse the
                    // ad for up to an hour.
                    setLoadedData(System.currentTimeMillis(), admobAdData);
                } catch (Exception | Error e) {
                    AdLog.log(tag, "~~~~~~~NativeAppInstallAd exception:" + e.getMessage());
                    handleError("NativeAppInstallAd exception: " + e);
                }
            }
        });

        // Video in native ads starts muted.
        VideoOptions.Builder videoOptionsBuilder = new VideoOptions.Builder();
        videoOptionsBuilder.setStartMuted(true);
        VideoOptions videoOptions = videoOptionsBuilder.build();

        NativeAdOptions.Builder adOptionsBuilder =
                new NativeAdOptions.Builder();
        adOptionsBuilder.setVideoOptions(videoOptions);
        NativeAdOptions adOptions = adOptionsBuilder.build();

        nativeLoader.withNativeAdOptions(adOptions);

        //广告加载失败回调
        nativeLoader.withAdListener(new AdListener() {
            public void onAdFailedToLoad(int errorCode) {
                handleError("errorCode:" + errorCode);
            }
        });

        AdRequest adRequest = new AdRequest.Builder()
                .build();
        nativeLoader.build().loadAd(adRequest);

        // The pending entry has a load time of 0, so findAvailableCacheItem skips it until
        // setLoadedData finds it by both ids and fills it.
        addCacheItem(new AdCacheItem(itemId, placementId, System.currentTimeMillis()));

    }



    @Override
    public void cancel() {
        // Also clears active in the base class, so handleError no longer forwards or reports.
        cancelled = true;
        super.cancel();
    }
}

package mobi.renrodor.advertise.handler.admob;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.f_2;
import com.google.android.gms.ads.formats.d_2;
import com.google.android.gms.ads.i;

import mobi.renrodor.advertise.cache.AdCacheItem;
import mobi.renrodor.advertise.cache.AdCacheStore;
import mobi.renrodor.advertise.common.ads.AdType;
import mobi.renrodor.advertise.common.data.AdData;
import mobi.renrodor.advertise.common.data.AdmobContentAdData;
import mobi.renrodor.advertise.handler.AbstractAdHandler;
import mobi.renrodor.advertise.interf.AdCallback;
import mobi.renrodor.advertise.util.AdLog;
import mobi.renrodor.advertise.view.AdBaseView;
import mobi.renrodor.advertise.view.glide.DefaultAdView;

public class AdmobHandler extends AbstractAdHandler {
    /**
     * Code "AM" from AdCacheStore.HandlerId.
     */
    public static String handlerId = AdCacheStore.HandlerId.ADMOB_HANDLER_ID.getCode();
    private String tag2 = "AdmobHandler";
    /**
     * Set by cancel(); separate from active in the base class.
     */
    boolean cancelled = false;
    private f_2 interstitialAd;

    com.google.android.gms.ads.b_2.a_2 nativeLoader = null;

    public AdmobHandler(Context context, String itemId, String placementId, AdCallback callback, AdBaseView adView, AdType adType, Boolean enableCache) {
        super(context, itemId, placementId, callback, adView, adType,enableCache);
    }

    @Override
    public void loadInterstitialAd() {
        // A new instance is created on each call.
        interstitialAd = new f_2(context);

        AdLog.log(tag2, "~~~~~~~loadInterstitialAd~~~~~mAdPlacementId:" + placementId);
        interstitialAd.a(placementId);
        interstitialAd.a(new com.google.android.gms.ads.c_2.a_2()
                .a());
        //加载完成后立即展示
        interstitialAd.a(new com.google.android.gms.ads.a_2() {
            public void a(int i) {
                handleError("errorCode:" + i);
            }

            public void a() {
            }

            public void c() {
            }

            public void d() {
                // After cancel nothing is reported. Success is sent with a null view and data,
                // then interstitialAd.a() runs. Exceptions from either are swallowed.
                if (cancelled) {
                    return;
                }
                try {
                    callback.onLoadAdSuccess(itemId, null, null);
                    interstitialAd.a();
                } catch (Exception e) {
                }
            }

            public void e() {
            }
        });


    }


    /**
     * Exceptions are only logged, so neither success nor error reaches the callback.
     */
    private void deliverAd(String itemId, AdData admobAdData, AdCallback callback){
        if(cancelled){
            return;
        }
        try {
            // The created view is kept in adView and reused on later calls.
            if (adView == null) {
                adView = new DefaultAdView(context);
            }
            View adLayoutView = adView.initView(admobAdData);
            AdLog.log(tag2, "~~~~~~~~~~~onAdLoadedSuccess ~~~~~~~~~~admobAdData:" + admobAdData);

            // Checked after the view is built, so a handler with active false still builds it but
            // reports nothing.
            if (!active) {
                return;
            }

            callback.onLoadAdSuccess(itemId, adLayoutView, admobAdData);

        }catch (Exception ex){
            AdLog.log(tag2, "~~~~~~~~~~~onAdLoadedSuccess ~:" + ex.getMessage());

        }

    }

    @Override
    protected void loadNativeAd() {

        AdCacheItem adCacheItem = findAvailableCacheItem();

        //使用缓存中可用的广告
        if (adCacheItem != null) {
            AdLog.log(tag2, "~~~~~~~~~~~~~~~~~~~~get cacheItem:" + adCacheItem);

            // The entry found matched by slot only. A different placement goes to the next handler
            // instead of being cast below.
            if (!adCacheItem.getPlacementId().equalsIgnoreCase(placementId)) {
                handleError("Has [" + itemId + "] cache，but not admob OR just exist admob request");
            } else {

                AdmobContentAdData admobContentAdData = (AdmobContentAdData) adCacheItem.getCachedAd();
                AdLog.log(tag2, "~~~~~~~~~~~loadAd ~~~~~~~~~~success get recent admobAdData:" + admobContentAdData);
                deliverAd(itemId, admobContentAdData, callback);

            }
            return;
        }

        AdLog.log(tag2, "~~~~~~~loadNativeAd ~~~~~mAdPlacementId:" + placementId);
        nativeLoader = new com.google.android.gms.ads.b_2.a_2(this.context,
                placementId);


        //广告加载成功回调
        nativeLoader.a(new d_2.a_2() {
            public void a(d_2 nativeAppInstallAd) {
                AdLog.log(tag2, "~~~~~~~NativeAppInstallAd load success from SERVER~~~~~mAdPlacementId:" + placementId +
                        ",mIscancel:" + cancelled);

                try {
                    // A null from d(), b() or c() throws here. It is caught below, so nothing is
                    // delivered, cached or reported as an error.
                    AdmobContentAdData admobAdData = new AdmobContentAdData(itemId,
                            null, nativeAppInstallAd.d().toString(),
                            nativeAppInstallAd.b().toString(),
                            nativeAppInstallAd.c().toString(), nativeAppInstallAd);

                    //发送成功回调
                    if (!cancelled) {
                        deliverAd(itemId, admobAdData, callback);
                    }
                    // Runs even when cancelled, so the ad is still cached for the next load.
                    setLoadedData(System.currentTimeMillis(), admobAdData);
                } catch (Exception | Error e) {
                    AdLog.log(tag2, "~~~~~~~NativeAppInstallAd exception:" + e.getMessage());
                }
            }
        });

        i.a_2 videoOptionsBuilder = new i.a_2();
        videoOptionsBuilder.a(true);
        i videoOptions = videoOptionsBuilder.a();

        com.google.android.gms.ads.formats.b_2.a_2 adOptionsBuilder =
                new com.google.android.gms.ads.formats.b_2.a_2();
        adOptionsBuilder.a(videoOptions);
        com.google.android.gms.ads.formats.b_2 adOptions = adOptionsBuilder.a();

        nativeLoader.a(adOptions);

        //广告加载失败回调
        nativeLoader.a(new com.google.android.gms.ads.a_2() {
            public void a(int i) {
                handleError("errorCode:" + i);
            }
        });

        com.google.android.gms.ads.c_2 adRequest = new com.google.android.gms.ads.c_2.a_2()
                .a();
        nativeLoader.a().a(adRequest);

        // Registers the entry with loadedTimestamp 0. It becomes usable only after the success
        // callback sets the time and ad.
        long count = System.currentTimeMillis();
        addCacheItem(new AdCacheItem(itemId, placementId, count));

    }



    @Override
    public void cancel() {
        // Only sets cancelled. active in the base class stays true, so handleError still forwards
        // or reports.
        cancelled = true;
    }
}

/*
 * Base of a chain of ad loaders: each handler tries to load one ad type, and on failure
 * handleError passes the same type to the next handler through loadForType, or reports the error
 * to the callback when it is last. Subclasses override loadNativeAd or loadInterstitialAd; the
 * base versions only delegate down the chain. When caching is enabled, a handler registers an
 * entry in the shared AdCacheStore list when it requests an ad, fills it through setLoadedData on
 * success, and can reuse it through findAvailableCacheItem for up to an hour. cancel clears
 * active, which stops handleError from forwarding or reporting.
 */
package mobi.renrodor.advertise.handler;

import android.content.Context;
import android.text.format.DateUtils;

import mobi.renrodor.advertise.cache.AdCacheItem;
import mobi.renrodor.advertise.cache.AdCacheStore;
import mobi.renrodor.advertise.common.ads.AdType;
import mobi.renrodor.advertise.interf.AdCallback;
import mobi.renrodor.advertise.util.AdLog;
import mobi.renrodor.advertise.view.AdBaseView;

/**
 * 广告加载链中对应的具体任务
 * handler的任务包括：
 * 1.向广告服务器請求广告；
 * 2.缓存广告到指定广告位item；
 * 3.通过callback 返回广告内容到adView
 */
public abstract class AbstractAdHandler implements AdTypeListener {

    private AbstractAdHandler next;
    private String tag = "AbstractAdHandler";

    //广告位id
    protected String itemId;

    //广告id
    protected String placementId;

    protected Context context;

    //广告加载状态回调
    protected AdCallback callback = null;
    protected AdType adType;

    protected AdBaseView adView;

    /**
     * Cleared by cancel; in this class only handleError reads it.
     */
    protected boolean active = true;

    //是否启用缓存
    private Boolean cacheEnabled = false;

    public AbstractAdHandler(Context context, String itemId, String placementId, AdCallback callback, AdBaseView adView, AdType adType, Boolean cacheEnabled) {
        this.context = context;
        this.itemId = itemId;
        this.placementId = placementId;
        this.callback = callback;
        this.adType = adType;
        this.adView = adView;
        this.cacheEnabled = cacheEnabled;
    }

    /**
     * 加载原生广告
     */
    protected void loadNativeAd() {
        if (getNext() != null) {
            getNext().loadNativeAd();
        }
    }

    /**
     * 根据广告类型加载对应的广告
     */
    public void loadForType(AdType adType) {
        // Types other than NATIVE and INTERSTITIAL load nothing and report no error.
        switch (adType) {
            case NATIVE:
                loadNativeAd();
                break;
            case INTERSTITIAL:
                loadInterstitialAd();
                break;
            default:
                break;
        }
    }

    public void cancel() {
        active = false;
    }

    public void setNext(AbstractAdHandler next) {
        this.next = next;
    }

    /**
     * 获得加载失败时下一广告加载的handler(下一级)
     */
    public AbstractAdHandler getNext() {
        return next;
    }

    /**
     * 查找缓存项,并返回
     */
    protected AdCacheItem findCacheItem() {
        // Returns the first entry whose item id and placement id both match this handler's ids,
        // ignoring case, or null when none matches or caching is off.
        if (cacheEnabled) {

            int pos = 0;
            AdLog.log(tag, "~~~~~~~~~~~AD_CACHE_ITEMS size:" + AdCacheStore.items.size());
            for (AdCacheItem adCacheItem : AdCacheStore.items) {
                AdLog.log(tag, "~~~~~~~~~~~AD_CACHE_ITEMS[" + pos + "]:" + adCacheItem);
                if (matchesCacheItem(adCacheItem)) return adCacheItem;
                pos++;
            }
        }
        return null;
    }

    private boolean matchesCacheItem(AdCacheItem item) {
        return item.getPlacementItemId().equalsIgnoreCase(itemId)
                && item.getPlacementId().equalsIgnoreCase(placementId);
    }

    protected void loadInterstitialAd() {

        if (getNext() != null) {
            getNext().loadInterstitialAd();
        }
    }

    /**
     * 获得loadedTimestamp 不为空且在限制加载时间内的缓存项
     */
    protected AdCacheItem findAvailableCacheItem() {
        // Matches on item id only, not placement id, so an entry loaded by another handler for the
        // same ad slot can be returned; callers compare the placement id themselves.
        if (cacheEnabled) {

            long lastCacheTimestamp = -1;
            int pos = 0;
            AdLog.log(tag, "~~~~~~~~~~~hasAvailCacheItem ItemId:" + itemId);
            for (AdCacheItem adCacheItem : AdCacheStore.items) {
                AdLog.log(tag, "~~~~~~~~~~~hasAvailCacheItem AD_CACHE_ITEMS[" + pos + "]:" + adCacheItem);
                lastCacheTimestamp = adCacheItem.getLoadedTimestamp();
                // Entries with a load time of 0, whether still pending or reset, are skipped.
                if (adCacheItem.getPlacementItemId().equalsIgnoreCase(itemId) && lastCacheTimestamp > 0) {

                    AdLog.log(tag, "~~~~~~~~~~~get AVAIL ITEM ~~~~~~~~~~lastCacheTimestamp:" + lastCacheTimestamp);
                    // Example: loaded at t and checked at t plus 30 minutes gives 1,800,000 ms,
                    // under the 3,600,000 ms hour, so the entry is returned; at t plus 61 minutes
                    // it is reset and the scan goes on.
                    long loadedInterval = System.currentTimeMillis() - lastCacheTimestamp;
                    Object lastLoadObject = adCacheItem.getCachedAd();
                    AdLog.log(tag, "~~~~~~~~~~~get AVAIL ITEM ~~~~~~~~~~loaded success interval:"
                            + loadedInterval + ",cacheAD:" + lastLoadObject);

                    // 缓存有效期为1小时
                    if (loadedInterval < DateUtils.HOUR_IN_MILLIS && lastLoadObject != null) {
                        return adCacheItem;
                    } else {
                        // Clears the stale entry just checked, then keeps scanning.
                        adCacheItem.setLoadedTimestamp(0);
                        adCacheItem.setCachedAd(null);
                    }
                }
                pos++;
            }
        }
        return null;
    }


    /**
     * 将满足 该广告位和指定广告id的缓存项置为空闲
     */
    protected void removeCacheItems() {
        // Resets matching entries to a load time of 0 and a null ad but leaves them in the list.
        // Each match calls setLoadedData, which itself resets every match, so the result is the
        // same as one call.
        if (cacheEnabled) {
            AdLog.log(tag, "~~~~~~~removeCacheItem~~~~~ItemId:" + itemId + ",placementId:" + placementId);
            for (AdCacheItem adCacheItem : AdCacheStore.items) {
                if (matchesCacheItem(adCacheItem)) setLoadedData(0, null);
            }
        }
    }

    protected void handleError(String err) {
        // Runs before the active check, so a cancelled handler's failure still idles its cache
        // entry.
        removeCacheItems();

        if (!active) return;
        AdLog.log(tag, "~~~~~~~handleError~~~~~message:" + err);

        // The last handler reports to the callback; otherwise the next handler tries the same ad
        // type, and its own failures continue down the chain.
        if (getNext() == null) {
            if (callback != null) callback.onLoadAdError(itemId, err);
        } else {
            getNext().loadForType(adType);
        }
    }

    /**
     * 向缓存列表添加缓存项,替换已有的同一缓存项
     */
    protected void addCacheItem(AdCacheItem adCacheItem) {
        if (cacheEnabled) {
            AdLog.log(tag, "~~~~~~~addCacheItem~~~~~adCacheItem:" + adCacheItem);
            // The lookup uses this handler's ids, not those of the new entry, so this keeps one
            // entry per item id and placement id pair only when the new entry carries the
            // handler's own ids.
            AdCacheItem oldAdCacheItem = findCacheItem();
            if (oldAdCacheItem != null) {
                AdCacheStore.items.remove(oldAdCacheItem);
                AdLog.log(tag, "~~~~~~~insert~~~~~adCacheItem:" + adCacheItem);
            }
            AdCacheStore.items.add(adCacheItem);
        }
    }

    /**
     * 广告加载成功时设置成功时间戳,缓存广告实体类
     */
    protected void setLoadedData(long loadedTimestamp, Object adData) {
        if (cacheEnabled) {
            AdLog.log(tag, "~~~~~~~setLoadedData~~~~~ItemId:" + itemId + ",placementId:" + placementId);
            for (AdCacheItem adCacheItem : AdCacheStore.items) {
                if (matchesCacheItem(adCacheItem)) {
                    adCacheItem.setLoadedTimestamp(loadedTimestamp);
                    adCacheItem.setCachedAd(adData);
                }
            }
        }
        // The result is ignored; the call only logs the current list.
        findCacheItem();
    }


}

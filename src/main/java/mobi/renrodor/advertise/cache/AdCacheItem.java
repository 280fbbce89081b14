/*
 * Holds one cache entry for an ad handler: the item id and placement id it is keyed by, when it
 * was requested, and, once loaded, the load time and the loaded ad object. A loadedTimestamp of 0
 * with a null cached ad marks an entry as idle. Handlers reuse an entry only when its load time is
 * positive and its ad is not null.
 */
package mobi.renrodor.advertise.cache;

/**
 * 每个广告位都有一个缓存广告项,记录 该广告项对应的广告
 */
public class AdCacheItem {

    //媒体id,若为三方广告为三方的广告id
    public String placementId;

    //广告位id
    public String placementItemId;

    //广告请求的时间戳
    public long requestTimestamp;

    //广告加载成功时间
    public long loadedTimestamp;

    /**
     * Held as Object so each handler can store its own ad data type; the code that reads it casts
     * it back.
     */
    private Object cachedAd;

    public AdCacheItem(String placementItemId, String placementId,  long requestTimestamp) {
        this.placementId = placementId;
        this.placementItemId = placementItemId;
        this.requestTimestamp = requestTimestamp;
    }

    public Object getCachedAd() {
        return cachedAd;
    }

    public void setCachedAd(Object cachedAd) {
        this.cachedAd = cachedAd;
    }

    public long getLoadedTimestamp() {
        return loadedTimestamp;
    }

    public void setLoadedTimestamp(long loadedTimestamp) {
        this.loadedTimestamp = loadedTimestamp;
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getPlacementItemId() {
        return placementItemId;
    }

    @Override
    public String toString() {
        return "AdCacheItem{" +
                "placementId='" + placementId + '\'' +
                ", placementItemId='" + placementItemId + '\'' +
                ", requestTimestamp=" + requestTimestamp +
                ", loadedTimestamp=" + loadedTimestamp +
                '}';
    }
}

/*
 * Builds and runs a chain of ad handlers for one placement, using the placement configuration in
 * AdsPreference. loadAd cancels and drops the previous chain, splits the placement's order string,
 * creates a handler for each recognized id, links each one to the next with setNext and starts
 * only the first through loadForType. The Boolean overloads set forceLoad around one synchronous
 * loadAd call, so it reaches each handler created by that call. The static init records the first
 * install time, initializes MobileAds, stores the default ad configuration and requests server
 * data; checkPromotion creates the shared promotion dialog when the promotion limit time has
 * passed.
 */
package mobi.renrodor.advertise;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.List;

import mobi.renrodor.advertise.cache.AdCacheItem;
import mobi.renrodor.advertise.cache.AdCacheStore;
import mobi.renrodor.advertise.handler.AbstractAdHandler;
import mobi.renrodor.advertise.handler.AdTypeListener;
import mobi.renrodor.advertise.handler.admob.AdmobHandler;
import mobi.renrodor.advertise.util.AdAnalytics;
import mobi.renrodor.advertise.util.AdLog;
import mobi.renrodor.advertise.util.AdUtils;
import mobi.renrodor.advertise.common.ads.AdPlacementItem;
import mobi.renrodor.advertise.common.ads.AdType;
import mobi.renrodor.advertise.common.ads.AdsPreference;
import mobi.renrodor.advertise.common.ads.Promotion;
import mobi.renrodor.advertise.interf.AdCallback;
import mobi.renrodor.advertise.interf.AdConfigure;
import mobi.renrodor.advertise.view.AdBaseView;
import mobi.renrodor.advertise.view.PromotionDialog;

public class AdLoadMaster {

    private Context context;
    private AdCallback callback;
    /**
     * Handlers of the most recent chain, kept so cancel and the next loadAd can stop them.
     */
    private ArrayList<AbstractAdHandler> handlers = new ArrayList<>();

    private static String TAG = AdLoadMaster.class.getSimpleName();

    /**
     * Static, so it is shared by every instance, and cancel on any instance cancels it.
     */
    static PromotionDialog promotionDialog;

    /**
     * Set only for the one load started by the Boolean overloads, then reset to false.
     */
    Boolean forceLoad = false;

    public AdLoadMaster(Context context, AdCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * The list is not cleared here; the next loadAd clears it after cancelling again.
     */
    public void cancel(){
        for(AbstractAdHandler handler: handlers){
            if(handler != null){
                handler.cancel();
            }
        }

        if(promotionDialog != null){
            promotionDialog.cancel(true);
        }
    }

    public void loadAd(String placementId, AdBaseView container){
        loadAd(placementId, container, AdType.NATIVE);
    }

    public void loadDefaultAd(String placementId, AdType adType){
        loadAd(placementId, null, adType);
    }

    /**
     * Cache entries are matched case-insensitively on placement_new, and each match gets a zero
     * load timestamp and no cached ad; nothing changes unless the item has an order.
     */
    public void onAdOpen(String placementId){
        AdPlacementItem item = AdsPreference.getInstance(context).getPlacementItem(placementId);
        AdLog.log(TAG, "~~~~~~~onAdOpen~~~~~item:" + item);
        if (item != null && item.getOrder() != null) {
            for (AdCacheItem cacheItem : AdCacheStore.items) {
                if (cacheItem.getPlacementItemId().equalsIgnoreCase(item.getPlacement_new())) {
                    cacheItem.setLoadedTimestamp(0);
                    cacheItem.setCachedAd(null);
                }
            }
        }
    }

    public static void checkPromotion(Context context){

        List<Promotion> promotion = AdsPreference.getInstance(context).getPromotion();
        AdLog.log(TAG, "~~~~~~~init~~~~~getPromotion:" + promotion);
        AdLog.log(TAG, "~~~~~~~init~~~~~getPromotionLimit:" + AdsPreference.getInstance(context).getPromotionLimit());
        AdLog.log(TAG, "~~~~~~~init~~~~~getPromotionTimestamp:" + AdsPreference.getInstance(context).getPromotionTimestamp());
        AdLog.log(TAG, "~~~~~~~init~~~~~System.currentTimeMillis():" + System.currentTimeMillis());

        // A dialog is created only when the current time is past the stored promotion limit and
        // the promotion list is non-empty.
        boolean shouldShowPromotion = System.currentTimeMillis() > AdsPreference.getInstance(context).getPromotionLimit();
        if(promotion != null && promotion.size() > 0 && shouldShowPromotion) {
            promotionDialog = new PromotionDialog(context);
            // The popup is logged and the timestamp saved only when a dialog is created.
            AdAnalytics.logStaticPopup(context);
            AdUtils.savePromotionTimestamp(context);
        }

    }

    public void loadAd(String placementId, AdBaseView container, Boolean forceLoad){
        this.forceLoad = forceLoad;
        loadAd(placementId, container, AdType.NATIVE);
        // forceLoad goes back to false after the call, so later loads that skip the Boolean
        // overloads pass false.
        this.forceLoad = false;
    }

    public void loadDefaultAd(String placementId, AdType adType, Boolean forceLoad) {
        this.forceLoad = forceLoad;
        loadAd(placementId, null, adType);
        this.forceLoad = false;
    }

    public void loadAd(String placementId, AdBaseView container, AdType adType) {
        // Earlier handlers are cancelled before they are removed, so a load started again ends the
        // earlier chain.
        for (AbstractAdHandler handler : handlers) {
            if (handler != null) handler.cancel();
        }
        handlers.clear();

        AdLog.log(TAG, "~~~~~~~loadAd~~~~~placementId:" + placementId);
        AdPlacementItem item = AdsPreference.getInstance(context).getPlacementItem(placementId);
        AdLog.log(TAG, "~~~~~~~loadAd~~~~~item:" + item);

        AdTypeListener firstAdHandler = null;
        AbstractAdHandler previousAdHandler = null;
        AbstractAdHandler nextAdHandler = null;

        // With no placement item or no order, nothing is loaded and handlers stays empty after the
        // cancellation above.
        if (item != null && item.getOrder() != null) {
            // Ids are separated by underscores. Any id other than the Admob one yields a null
            // handler, which is skipped.
            String[] handlerIds = item.getOrder().split("_");

            // Chain the handlers in order; each one falls through to the next.
            for (String handlerId : handlerIds) {
                nextAdHandler = createHandler(handlerId, item, container, adType);
                AdLog.log(TAG, "~~~~~~~loadAd~~~~~handlerId:" + handlerId + ",nextAdHandler:" + nextAdHandler);
                // A skipped id leaves previousAdHandler unchanged, so with three ids where only
                // the middle one is unknown, the first handler is linked directly to the third.
                if (nextAdHandler == null) continue;
                if (previousAdHandler != null) {
                    previousAdHandler.setNext(nextAdHandler);
                } else {
                    AdLog.log(TAG, "~~~~~~~loadAd~~~~~firstAdHandler:" + nextAdHandler);
                    firstAdHandler = nextAdHandler;
                }
                handlers.add(nextAdHandler);
                previousAdHandler = nextAdHandler;
            }

            // Only the head is started; the rest of the chain is reached through the links set
            // above.
            if (null != firstAdHandler) {
                firstAdHandler.loadForType(adType);
            }

        }

    }

    private AbstractAdHandler createHandler(String id, AdPlacementItem item, AdBaseView container, AdType adType) {
        // Ids are compared case-insensitively, and the current forceLoad value is passed into the
        // new handler.
        if (id.equalsIgnoreCase(AdmobHandler.handlerId)) {
            return new AdmobHandler(context, item.getPlacement_new(), item.getAm_id(), callback, container, adType, forceLoad);
        }else{
            return null;
        }
    }

    /**
     * 初始化广告仓库：写入默认广告配置，并请求网络获取服务器端广告仓库
     *
     * @param adConfigure 提供 AdMob 应用 ID 和默认广告配置，不可为null
     */
    public static void init(Context context, AdConfigure adConfigure) {
        AdLog.log(TAG, "~~~~~~~init~~~~~adConfigure:" + adConfigure);
        // Only a stored value of 0 or less is replaced, so the first recorded install time is kept
        // across later init calls.
        if (AdsPreference.getInstance(context).getInstalledTimestamp() <= 0) {
            AdsPreference.getInstance(context).setInstalledTimestamp(System.currentTimeMillis());
        }

        MobileAds.initialize(context, adConfigure.getAdmobAppId());
        // The default configuration is written on every init, before the server data request is
        // made.
        AdsPreference.getInstance(context).setAds(adConfigure.getDefaultAdJsonString());
        new ServerDataRetriever(context).getServerDb();

    }

}

/*
 * Reads and writes ad settings in the app's default SharedPreferences: the raw ads JSON, an
 * install time, a promotion limit and the last promotion time. The JSON readers run fastjson on
 * every call and use only the release section. Readers return null or 0 when a read or a parse
 * throws, and writers commit each change at once.
 */
package mobi.renrodor.advertise.common.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alibaba.fastjson.JSON;

import java.util.List;

public class AdsPreference {
    public static final String TAG="AdsPreference";
    private Context context;
    private static AdsPreference instance;

    private AdsPreference(Context context){
        this.context=context;
    }



    /**
     * Creates the single instance on first use. The context from that first call is kept, and
     * contexts passed later are ignored.
     */
    public static AdsPreference getInstance(Context context){
      if(instance==null){
        instance=new AdsPreference(context);
      }
        return instance;
    }
    public Ads getAds(){
        Ads result=null;
        try{
            SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(context);
            // A missing key reads as an empty string, and any exception from the parse leaves
            // result null.
            String json=preferences.getString("ads_json", "");
            result= JSON.parseObject(json,Ads.class);
        }catch (Exception e){

        }
        return result;
    }
    public List<AdPlacementItem> getAdsPlacements(){
        List<AdPlacementItem> result=null;
        try{

            Ads ads= getAds();

            if(ads!=null) {
                // If the release section is absent, the NullPointerException thrown here is caught
                // and null is returned.
                result=ads.getRelease().getAds();
            }
        }catch (Exception e){

        }
        return result;
    }
    public long getInstalledTimestamp(){
        // 0 means no install time has been stored.
        long timestamp=0l;
        try{
            SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(this.context);
            timestamp=preferences.getLong("installed_date",0);
        }catch (Exception e){

        }
        return timestamp;
    }

    public AdPlacementItem getPlacementItem(String key){
        List<AdPlacementItem>items=getAdsPlacements();
        if(items!=null){
            for(AdPlacementItem item:items){
                // The first item whose placement_new equals key, ignoring case, wins. A null key
                // matches nothing, because equalsIgnoreCase(null) is false.
                if(item!=null&&item.getPlacement_new()!=null&&item.getPlacement_new().equalsIgnoreCase(key)){
                    return item;
                }
            }
        }
        return null;
    }

    public List<Promotion> getPromotion(){
        List<Promotion> result=null;
        try{

            Ads ads= getAds();

            if(ads!=null) {
                // Uses the same release-only lookup as getAdsPlacements, so a missing release
                // section also ends in null.
                result= ads.getRelease().getPromotion();
            }
        }catch (Exception e){

        }
        return result;
    }
    public long getPromotionLimit(){
        long limit=0l;
        try{
            SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(this.context);
            limit=preferences.getLong("ads_promotion_limit", 0);
        }catch (Exception e){

        }
        return limit;
    }
    public long getPromotionTimestamp(){
        long timestamp=0l;
        try{
            SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(this.context);
            timestamp=preferences.getLong("ads_show_promotion_timestamp", 0);
        }catch (Exception e){

        }
        return timestamp;
    }
    public void setAds( String json){
        SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor= preferences.edit();
        editor.putString("ads_json", json);
        // commit() writes the change synchronously on the calling thread.
        editor.commit();
    }
    public void setInstalledTimestamp(long timestamp){
        SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(this.context);
        SharedPreferences.Editor editor= preferences.edit();
        editor.putLong("installed_date",timestamp );
        editor.commit();
    }
    public void setPromotionLimit(long limit){
        SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(this.context);
        SharedPreferences.Editor editor= preferences.edit();
        editor.putLong("ads_promotion_limit", limit);
        editor.commit();
    }
    public void setPromotionTimestamp(long timestamp){
        SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(this.context);
        SharedPreferences.Editor editor= preferences.edit();
        editor.putLong("ads_show_promotion_timestamp", timestamp);
        editor.commit();
    }
}

/*
 * Holds the parsed ads list and promotion list of one Ads section. The getters return the stored
 * lists themselves, so a caller that changes one changes this object. A list stays null until its
 * setter runs.
 */
package mobi.renrodor.advertise.common.ads;

import java.util.ArrayList;

public class AdPlacements {

   private ArrayList<AdPlacementItem> ads;
   private ArrayList<Promotion> promotion;

    public ArrayList<AdPlacementItem> getAds() {
        return ads;
    }

    public ArrayList<Promotion> getPromotion() {
        return promotion;
    }

    public void setAds(ArrayList<AdPlacementItem> ads) {
        this.ads = ads;
    }

    public void setPromotion(ArrayList<Promotion> promotion) {
        this.promotion = promotion;
    }

    @Override
    public String toString() {
        return "AdPlacements{" +
                "ads=" + ads +
                ", promotion=" + promotion +
                '}';
    }
}

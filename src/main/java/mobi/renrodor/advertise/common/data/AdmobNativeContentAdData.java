/*
 * Ad data for an AdMob native content ad, adding the NativeContentAd object to the cover-image
 * data it inherits. AdBaseView reads this ad's logo and binds it to a NativeContentAdView.
 */
package mobi.renrodor.advertise.common.data;

import com.google.android.gms.ads.formats.NativeContentAd;

public class AdmobNativeContentAdData extends CoverImageAdData{

    NativeContentAd nativeContentAd;

    public NativeContentAd getNativeContentAd() {
        return nativeContentAd;
    }

    @Override
    public String toString() {
        return "AdmobNativeContentAdData{" +
                "type='" + type + '\'' +
                ", iconForAdUrl='" + iconForAdUrl + '\'' +
                ", adTitle='" + adTitle + '\'' +
                ", adBody='" + adBody + '\'' +
                ", adCallToAction='" + adCallToAction + '\'' +
                ", coverImage=" + coverImage +
                ", nativeContentAd=" + nativeContentAd +
                '}';
    }

    /**
     * Passes null for all five AdData fields; callers outside the package must subclass to build
     * one.
     */
    protected AdmobNativeContentAdData() {
        super(null, null, null, null,null);
    }
}

/*
 * Carries the text fields of an AdMob app-install ad together with the ad object itself, and takes
 * the first of its images as the cover drawable.
 */
package mobi.renrodor.advertise.common.data;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;

import java.util.List;

/**
 * Wraps a NativeAppInstallAd. The first image becomes the cover drawable.
 */
public class AdmobAppInstallAdData extends CoverImageAdData {
    /**
     * Package-visible, set once in the constructor and returned by getAppInstallAd.
     */
    NativeAppInstallAd appInstallAd;
    public AdmobAppInstallAdData( String type, String iconForAdUrl, String adTitle, String adBody,String adCallToAction,NativeAppInstallAd appInstallAd) {
        super(type,iconForAdUrl, adTitle, adBody,adCallToAction);
        // appInstallAd must not be null. With an empty image list, coverImage is left as
        // CoverImageAdData set it.
        List<NativeAd.Image> images=appInstallAd.getImages();
        if(images.size()>0)this.coverImage= images.get(0).getDrawable();
        this.appInstallAd=appInstallAd;
    }

    @Override
    public String toString() {
        // Leaves out appInstallAd, and coverImage prints as the drawable's own toString.
        return "AdmobAppInstallAdData{" +
                "type='" + type + '\'' +
                ", iconForAdUrl='" + iconForAdUrl + '\'' +
                ", adTitle='" + adTitle + '\'' +
                ", adBody='" + adBody + '\'' +
                ", coverImage='" + coverImage + '\'' +
                ", adCallToAction='" + adCallToAction + '\'' +
                '}';
    }

    public NativeAppInstallAd getAppInstallAd() {
        return appInstallAd;
    }


}

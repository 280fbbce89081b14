package mobi.renrodor.advertise.common.data;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;

import java.util.List;

/**
 * Wraps a NativeAppInstallAd, not a content ad. The first image becomes the cover drawable.
 */
public class AdmobContentAdData extends CoverImageAdData {
    NativeAppInstallAd contentAd;
    public AdmobContentAdData( String type, String iconForAdUrl, String adTitle, String adBody,String adCallToAction,NativeAppInstallAd contentAd) {
        super(type,iconForAdUrl, adTitle, adBody,adCallToAction);
        // contentAd must not be null. With an empty image list, coverImage is left as
        // CoverImageAdData set it.
        List<NativeAd.Image> images=contentAd.getImages();
        if(images.size()>0)this.coverImage= images.get(0).getDrawable();
        this.contentAd=contentAd;
    }

    @Override
    public String toString() {
        return "AdmobContentAdData{" +
                "type='" + type + '\'' +
                ", iconForAdUrl='" + iconForAdUrl + '\'' +
                ", adTitle='" + adTitle + '\'' +
                ", adBody='" + adBody + '\'' +
                ", coverImage='" + coverImage + '\'' +
                ", adCallToAction='" + adCallToAction + '\'' +
                '}';
    }

    public NativeAppInstallAd getContentAd() {
        return contentAd;
    }


}

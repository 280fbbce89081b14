/*
 * Extends AdData with a cover drawable that stays null until code in this package assigns it.
 */
package mobi.renrodor.advertise.common.data;

import android.graphics.drawable.Drawable;

/**
 * Ad text with the ad's cover picture, which the subclasses set from their ad.
 */
public class CoverImageAdData extends AdData {
    Drawable coverImage;

    /**
     * Forwards only the text fields, so the cover is not set at construction.
     */
    public CoverImageAdData(String type, String iconForAdUrl, String adTitle, String adBody, String adCallToAction) {
        super(type, iconForAdUrl, adTitle, adBody, adCallToAction);
    }

    public Drawable getCoverImage() {
        return coverImage;
    }
}

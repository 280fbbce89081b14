/*
 * Subclasses the SDK media view without changes; both constructors only forward to the superclass,
 * and XML inflation calls the second one.
 */
package mobi.renrodor.advertise.common.data;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.gms.ads.formats.MediaView;

/**
 * The ads SDK's MediaView as the ad layouts inflate it.
 */
public class AdmobMediaView extends MediaView {

    public AdmobMediaView(Context context) {
        super(context);
    }

    public AdmobMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

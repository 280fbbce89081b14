/*
 * Supplies a native-ad view that inflates one fixed layout into itself and returns each ad slot by
 * resource id, so code working through the base class can fill it.
 */
package mobi.renrodor.advertise.view.glide;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import mobi.renrodor.advertise.R;
import mobi.renrodor.advertise.common.data.AdmobMediaView;
import mobi.renrodor.advertise.view.AdBaseView;

public class DefaultAdView extends AdBaseView {


    public DefaultAdView(Context context) {
        super(context);
        // Inflating with this as the parent attaches the layout as children and returns this view,
        // so rootView and this find the same ids.
        rootView = LayoutInflater.from(context).inflate(R.layout.default_ad_layout,this);
    }

    @Override
    public TextView getAdBody() {
        // Each getter searches the view tree on every call without caching, and the cast throws if
        // the layout's view type differs.
        return (TextView) rootView.findViewById(R.id.native_ad_body);
    }

    @Override
    public TextView getAdCallToAction() {
        return (TextView) rootView.findViewById(R.id.native_ad_call_to_action);
    }

    @Override
    public LinearLayout getAdChoicesContainer() {
        return (LinearLayout) findViewById(R.id.ad_choices_container);
    }

    @Override
    public ImageView getAdIcon() {
        return (ImageView) rootView.findViewById(R.id.native_ad_icon);
    }

    @Override
    public ImageView getAdLabel() {
        return (ImageView) rootView.findViewById(R.id.ad_tv);
    }

    @Override
    public TextView getAdTitle() {
        return (TextView) rootView.findViewById(R.id.native_ad_title);
    }

    @Override
    public ImageView getCoverImage() {
        return (ImageView) rootView.findViewById(R.id.coverImage);
    }

    @Override
    public AdmobMediaView getAdmobAdMedia() {
        return (AdmobMediaView) rootView.findViewById(R.id.appinstall_media);
    }

    @Override
    public TextView getAdSocialContext() {
        // Always null, so callers must check before using this slot.
        return null;
    }


}

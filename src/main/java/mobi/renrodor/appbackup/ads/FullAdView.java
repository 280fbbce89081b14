/*
 * Provides the full-size native-ad template. The default full layout is inflated into this
 * AdBaseView, and the getters give the ad library the icon, title, body, call-to-action, cover,
 * label and media views, found by their native_ad_* ids and the shared ids.
 */
package mobi.renrodor.appbackup.ads;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import mobi.renrodor.advertise.R;
import mobi.renrodor.advertise.common.data.AdmobMediaView;
import mobi.renrodor.advertise.view.AdBaseView;

public class FullAdView extends AdBaseView {

    public FullAdView(Context context) {
        super(context);
        // Because the layout is attached to this, the inflate call returns this view, and rootView
        // and the view itself search the same tree.
        rootView = LayoutInflater.from(context).inflate(R.layout.layout_ad_full_default, this);
    }

    @Override
    public ImageView getAdIcon() {
        return (ImageView) rootView.findViewById(mobi.elrora.appbackuppro.R.id.native_ad_icon);
    }

    @Override
    public LinearLayout getAdChoicesContainer() {
        // Searches this view directly instead of rootView; with the attach above, the result is
        // the same.
        return (LinearLayout) findViewById(mobi.elrora.appbackuppro.R.id.ad_choices_container);
    }

    @Override
    public TextView getAdTitle() {
        return (TextView) rootView.findViewById(mobi.elrora.appbackuppro.R.id.native_ad_title);
    }

    @Override
    public TextView getAdBody() {
        return (TextView) rootView.findViewById(mobi.elrora.appbackuppro.R.id.native_ad_body);
    }

    @Override
    public TextView getAdCallToAction() {
        return (TextView) rootView.findViewById(mobi.elrora.appbackuppro.R.id.native_ad_call_to_action);
    }

    /**
     * Every lookup is repeated on each call, and a cast of an absent id yields null rather than an
     * error.
     */
    @Override
    public ImageView getCoverImage() {
        return (ImageView) rootView.findViewById(mobi.elrora.appbackuppro.R.id.coverImage);
    }

    @Override
    public ImageView getAdLabel() {
        return (ImageView) rootView.findViewById(mobi.elrora.appbackuppro.R.id.ad_tv);
    }

    @Override
    public AdmobMediaView getAdmobAdMedia() {
        return (AdmobMediaView) rootView.findViewById(mobi.elrora.appbackuppro.R.id.appinstall_media);
    }

    /**
     * This template offers no social-context view.
     */
    @Override
    public TextView getAdSocialContext() {
        return null;
    }
}

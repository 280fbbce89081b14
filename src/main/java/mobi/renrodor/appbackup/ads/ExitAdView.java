/*
 * Supplies the native-ad template for the exit dialog. The layout is inflated into this
 * AdBaseView, and the getters hand each ad slot to the ad library so it can fill it.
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

public class ExitAdView extends AdBaseView {

    public ExitAdView(Context context) {
        super(context);
        // Inflating with this as the root attaches the layout and returns this, so rootView and
        // the view itself search the same tree.
        rootView = LayoutInflater.from(context).inflate(R.layout.layout_ad_exit_default, this);
    }

    @Override
    public ImageView getAdIcon() {
        return (ImageView) rootView.findViewById(mobi.elrora.appbackuppro.R.id.iv_icon);
    }

    /**
     * Looks on the view itself rather than on rootView; because of the attach above, both find the
     * same child.
     */
    @Override
    public LinearLayout getAdChoicesContainer() {
        return (LinearLayout) findViewById(mobi.elrora.appbackuppro.R.id.ad_choices_container);
    }

    @Override
    public TextView getAdTitle() {
        return (TextView) rootView.findViewById(mobi.elrora.appbackuppro.R.id.tv_title);
    }

    @Override
    public TextView getAdBody() {
        return (TextView) rootView.findViewById(mobi.elrora.appbackuppro.R.id.tv_desc);
    }

    @Override
    public TextView getAdCallToAction() {
        return (TextView) rootView.findViewById(mobi.elrora.appbackuppro.R.id.btn_click);
    }

    @Override
    public ImageView getCoverImage() {
        // Each getter runs a fresh findViewById on every call and returns null if the id is not in
        // the inflated layout.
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
     * No social-context view is provided, so callers receive null.
     */
    @Override
    public TextView getAdSocialContext() {
        return null;
    }
}

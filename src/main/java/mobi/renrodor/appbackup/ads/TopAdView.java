/*
 * Supplies the native-ad template for the top slot. layout_top_ad is inflated into this
 * AdBaseView, and the getters return its views for the ad library to fill.
 */
package mobi.renrodor.appbackup.ads;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import mobi.renrodor.advertise.common.data.AdmobMediaView;
import mobi.renrodor.advertise.view.AdBaseView;
import mobi.elrora.appbackuppro.R;

public class TopAdView extends AdBaseView {

    public TopAdView(Context context) {
        super(context);
        // Attached to this, so rootView is this view and every lookup searches the same tree.
        rootView = LayoutInflater.from(context).inflate(R.layout.layout_top_ad, this);
    }

    @Override
    public ImageView getAdIcon() {
        return (ImageView) rootView.findViewById(R.id.iv_icon);
    }

    @Override
    public LinearLayout getAdChoicesContainer() {
        // Unlike the other lookups, this id comes from the advertise library's R class, and the
        // search is made on this view directly.
        return (LinearLayout) findViewById(mobi.renrodor.advertise.R.id.ll_ad_label);
    }

    @Override
    public TextView getAdTitle() {
        return (TextView) rootView.findViewById(R.id.tv_title);
    }

    @Override
    public TextView getAdBody() {
        return (TextView) rootView.findViewById(R.id.tv_desc);
    }

    @Override
    public TextView getAdCallToAction() {
        return (TextView) rootView.findViewById(R.id.btn_click);
    }

    @Override
    public ImageView getCoverImage() {
        return (ImageView) rootView.findViewById(R.id.coverImage);
    }

    /**
     * Unlike the exit and full templates, this one gives no ad-label image; the social-context
     * getter below also returns null.
     */
    @Override
    public ImageView getAdLabel() {
        return null;
    }

    @Override
    public AdmobMediaView getAdmobAdMedia() {
        // Looked up afresh on every call; null if the id is not in the layout.
        return (AdmobMediaView) rootView.findViewById(R.id.appinstall_media);
    }

    @Override
    public TextView getAdSocialContext() {
        return null;
    }
}

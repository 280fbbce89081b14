/*
 * Abstract FrameLayout that moves a subclass-provided layout into an AdMob native ad view and
 * fills that view from loaded ad data. Subclasses supply each asset view through the abstract
 * getters and must call setRootView first, because both builders add rootView to a freshly
 * inflated ad view. initView picks a builder from the data's runtime type. Each builder registers
 * the asset views, fills the texts through fillAdData, loads images with Glide and binds the
 * native ad.
 */
package mobi.renrodor.advertise.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.util.List;

import mobi.renrodor.advertise.R;
import mobi.renrodor.advertise.util.AdLog;
import mobi.renrodor.advertise.common.data.AdData;
import mobi.renrodor.advertise.common.data.AdmobAppInstallAdData;
import mobi.renrodor.advertise.common.data.AdmobMediaView;
import mobi.renrodor.advertise.common.data.AdmobNativeContentAdData;
import mobi.renrodor.advertise.common.data.CoverImageAdData;

public abstract class AdBaseView extends FrameLayout{
    private String tag = "AdBaseView";

    protected View rootView;
    public AdBaseView(Context context) {
        super(context);
    }

    /**
     * Glide.with(View) ties the image request to this view's lifecycle.
     */
    private void loadImage(Drawable d, ImageView v) {
        Glide.with(this).load(d).into(v);
    }
    /**
     * In the content path, a null from getAdChoicesContainer or getAdLabel throws, and the catch
     * there makes initView return null.
     */
    public abstract ImageView getCoverImage();
    public abstract AdmobMediaView getAdmobAdMedia();
    public abstract TextView getAdTitle();
    public abstract TextView getAdBody();
    public abstract ImageView getAdIcon();
    public abstract TextView getAdSocialContext();
    public abstract LinearLayout getAdChoicesContainer();
    public abstract TextView getAdCallToAction();
    public abstract ImageView getAdLabel();
    @Override
    public View getRootView() {
        return rootView;
    }
    /**
     * Returns null for any other CoverImageAdData type, and also when building the content ad view
     * fails.
     */
    public View initView(CoverImageAdData adData) {

        if(adData instanceof AdmobNativeContentAdData){
           return this.createContentAdView((AdmobNativeContentAdData) adData);
        }else if(adData instanceof AdmobAppInstallAdData){
            return this.createAppInstallView((AdmobAppInstallAdData) adData);
        }
        return null;

    }


    public void setRootView(View rootView){
        this.rootView=rootView;
    }
    /**
     * Starts from the cover-image state, with the cover shown and the media view hidden. The
     * app-install builder swaps these afterwards when the ad has video. Each text view is optional
     * and is skipped when null.
     */
    private void fillAdData(AdData adData){

        if(getCoverImage()!=null){
            getCoverImage(). setVisibility(VISIBLE);
        }

        if(getAdmobAdMedia()!=null){
            getAdmobAdMedia().setVisibility(GONE);
        }

        if (getAdTitle() != null)
            getAdTitle().setText(adData.getAdTitle());
        if (getAdBody () != null)
            getAdBody().setText(adData.getAdBody());
        if (getAdCallToAction () != null)
            getAdCallToAction().setText(adData.getAdCallToAction());
    }
    private View createAppInstallView(AdmobAppInstallAdData adData){
        AdLog.log(tag, "~~~~~~~initView AdmobAppInstallAdData:"+ adData);
        // Inflated with no parent. removeAllViews then drops the inflated children so rootView
        // becomes the only child. rootView must not already have a parent, or addView throws.
        // Exceptions in this method are not caught, so they reach initView's caller.
        NativeAppInstallAdView mAppInstallView = (NativeAppInstallAdView) LayoutInflater.from(getContext()).inflate(R.layout.ad_app_install, null);
        mAppInstallView.removeAllViews();
        mAppInstallView.addView(rootView);
        VideoController videoController= adData.getAppInstallAd().getVideoController();
        // The callback only calls the default onVideoEnd.
        videoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });
        mAppInstallView.setHeadlineView(getAdTitle());//标题
        mAppInstallView.setBodyView(getAdBody());
        mAppInstallView.setCallToActionView(getAdCallToAction());
        mAppInstallView.setIconView(getAdIcon());

        fillAdData(adData);

        if(getAdIcon()!=null){
            com.google.android.gms.ads.formats.NativeAd.Image icon= adData.getAppInstallAd().getIcon();
            if(icon==null){
                // INVISIBLE rather than GONE keeps the icon's space in the layout.
                getAdIcon().setVisibility(INVISIBLE);
            }else {
                Glide.with(this).load(icon.getDrawable()).into(getAdIcon());
                getAdIcon().setVisibility(VISIBLE);
            }
        }
        // Video ads show the media view and hide the cover. Otherwise the cover is registered as
        // the image view and gets the first image, so an ad with images [a, b] shows a.
        if(videoController.hasVideoContent()){
            if(getAdmobAdMedia()!=null) {
                getAdmobAdMedia().setVisibility(VISIBLE);
                mAppInstallView.setMediaView(getAdmobAdMedia());
            }
            if(getCoverImage()!=null) {
                getCoverImage().setVisibility(GONE);
            }
        }else {
            if(getCoverImage()!=null) {
                mAppInstallView.setImageView(getCoverImage());
            }
            List<com.google.android.gms.ads.formats.NativeAd.Image> images= adData.getAppInstallAd().getImages();
            if(getCoverImage() != null&&images.size()>0)
                Glide.with(this).load(images.get(0).getDrawable()). into(getCoverImage());

        }
        // Bound last, after all asset views are registered on the ad view.
        mAppInstallView.setNativeAd( adData.getAppInstallAd());

        return mAppInstallView;
    }
    private View createContentAdView(AdmobNativeContentAdData adData){
        try {
            NativeContentAdView mContentAdView = (NativeContentAdView) LayoutInflater.from(getContext()).inflate(R.layout.ad_content, null);
            // The AdChoices container is hidden for every content ad.
            getAdChoicesContainer().setVisibility(GONE);
            mContentAdView.removeAllViews();
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            // rootView takes the full width and wraps its height inside the content ad view.
            mContentAdView.addView(rootView, params);

            AdLog.log(tag, "~~~~~~~initView~14~~~~");
            mContentAdView.setHeadlineView(getAdTitle());//Headline
            // Registered even when getCoverImage returns null; only the image load below is
            // guarded.
            mContentAdView.setImageView(getCoverImage());// hero_image
            mContentAdView.setBodyView(getAdBody());
            mContentAdView.setCallToActionView(getAdCallToAction());
            mContentAdView.setLogoView(getAdIcon());
            fillAdData(adData);
            if(getCoverImage()!=null) {
                // The drawable comes from the cover image that the ad data inherits.
                loadImage(adData.getCoverImage(), getCoverImage());
            }
            getAdLabel().setVisibility(VISIBLE);
            if(getAdIcon()!=null){
                com.google.android.gms.ads.formats.NativeAd.Image icon= adData.getNativeContentAd().getLogo();
                // Content ads use the logo rather than an icon; a missing logo hides the view but
                // keeps its space.
                if(icon==null){
                    getAdIcon().setVisibility(INVISIBLE);
                }else {
                    Glide.with(this).load(icon.getDrawable()).into(getAdIcon());
                    getAdIcon().setVisibility(VISIBLE);
                }
            }
            mContentAdView.setNativeAd( adData.getNativeContentAd());
            return mContentAdView;
        }catch (Exception e){
            AdLog.log(tag, "~~~~~~~~~~~Exception:"+e.getMessage());
            return null;
        }
    }
}

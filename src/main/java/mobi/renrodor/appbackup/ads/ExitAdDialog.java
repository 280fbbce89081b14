/*
 * Shows a centered, title-less dialog with Back and Exit buttons and a slot for a native ad.
 * onCreate inflates the layout, wires the buttons and sizes the window. It then starts an
 * AdLoadMaster load for the "Exit" placement, with an ExitAdView template and this dialog as the
 * callback. When the load succeeds, onLoadAdSuccess stores the returned view and renderAd moves it
 * into the ad container. Exit dismisses the dialog and finishes the host activity; Back only
 * dismisses it.
 */
package mobi.renrodor.appbackup.ads;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import mobi.renrodor.advertise.AdLoadMaster;
import mobi.renrodor.advertise.R;
import mobi.renrodor.advertise.util.AdLog;
import mobi.renrodor.advertise.common.data.AdData;
import mobi.renrodor.advertise.interf.AdCallback;
import mobi.renrodor.appbackup.AppBackupUtils;

public class ExitAdDialog extends Dialog implements AdCallback {

    private static String TAG = "ExitAdDialog";

    /**
     * Used to finish the host on Exit and to read the screen width when sizing the window.
     */
    private Activity activity;

    /**
     * Ad view from the last successful load; it stays null until then, and while it is null
     * renderAd adds nothing.
     */
    private View adView;
    /**
     * Set once a load succeeds; after that, showAdWhenReady skips rendering.
     */
    private boolean adLoaded;
    /**
     * Assigned in onCreate, so renderAd and showAdWhenReady rely on onCreate having run first.
     */
    private LinearLayout adContainer;

    /**
     * Needs an Activity because the Exit button finishes it.
     */
    public ExitAdDialog(Activity activity) {
        super(activity);

        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because Android throws if a window feature is requested
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.exit_dialog);

        adContainer = (LinearLayout) findViewById(R.id.exit_ad_layout);

        TextView backBtn = (TextView) findViewById(mobi.elrora.appbackuppro.R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        TextView exitBtn = (TextView) findViewById(mobi.elrora.appbackuppro.R.id.exit_btn);
        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                activity.finish();
            }
        });

        // With no window the method returns here, so neither the sizing nor the ad load below
        // happens.
        Window window = getWindow();
        if (window == null) {
            return;
        }
        // Width is the screen width in pixels minus 40 dp as converted by dpToPx; for example, a
        // 1080 px screen where dpToPx(40) returns 120 gives a 960 px wide dialog. Height wraps the
        // content.
        window.setLayout(activity.getResources().getDisplayMetrics().widthPixels - AppBackupUtils.dpToPx(40), WindowManager.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(mobi.elrora.appbackuppro.R.color.transparent);
        window.setGravity(Gravity.CENTER);

        // Runs before any load has started, so adView is still null and renderAd adds nothing; the
        // ad appears only through onLoadAdSuccess.
        showAdWhenReady();

        AdLoadMaster adLoadMaster = new AdLoadMaster(getContext(), this);
        // The result arrives through this dialog's AdCallback methods.
        adLoadMaster.loadAd("Exit", new ExitAdView(getContext()));
    }

    @Override
    public void onLoadAdSuccess(String placement, View adView, AdData adData) {
        AdLog.log(TAG, "~~~~~~~~~~~~~~~~~~~onLoadAdSuccess SUCCESS adView:" + adView);
        this.adView = adView;
        adLoaded = true;
        renderAd();
    }

    /**
     * A failed load changes nothing, so the container keeps whatever the layout put in it.
     */
    @Override
    public void onLoadAdError(String placement, String error) {

    }

    private void renderAd() {
        AdLog.log(TAG, "~~~~~~~~~~~~~~~~~~~renderDialogContent SUCCESS adView:" + adView);
        if (adView != null) {
            adContainer.removeAllViews();
            // An Android view can have only one parent, and addView throws if it already has one,
            // so the old parent is emptied first; this removes all of that parent's children, not
            // only adView.
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeAllViews();
            }
            AdLog.log(TAG, "~~~~~~~~~~~~~~~~~~~addView SUCCESS adView:" + adView);
            adContainer.addView(adView);
        }
    }

    private void showAdWhenReady() {
        if (adContainer == null) {
            return;
        }
        if (adLoaded) {
            return;
        }
        renderAd();
    }
}

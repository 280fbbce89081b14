/*
 * Tests the ad code against the ads config loaded at app start. Each native placement must load
 * into its view class with one success and the test ad drawn into the layout. Unknown placements
 * and cancelled loads must report nothing. BubbleIconLayout must draw its four configured pictures
 * and stop when detached, and the promotion dialog must open its store link and stay away once
 * snoozed for seven days. Callbacks are collected in Results, and asynchronous work is awaited by
 * idling the main looper.
 */
package mobi.renrodor.advertise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import mobi.elrora.appbackuppro.R;
import mobi.renrodor.advertise.common.ads.AdType;
import mobi.renrodor.advertise.common.ads.AdsPreference;
import mobi.renrodor.advertise.common.ads.Promotion;
import mobi.renrodor.advertise.common.data.AdData;
import mobi.renrodor.advertise.interf.AdCallback;
import mobi.renrodor.advertise.handler.admob.AdmobHandler;
import mobi.renrodor.advertise.view.AdBaseView;
import mobi.renrodor.advertise.view.BubbleIconLayout;
import mobi.renrodor.appbackup.AppWallActivity;
import mobi.renrodor.appbackup.ads.ExitAdView;
import mobi.renrodor.appbackup.ads.FullAdView;
import mobi.renrodor.appbackup.ads.TopAdView;

/**
 * The ads config here is the one MyApplication wrote from assets/defaultAdJson at the start.
 */
@RunWith(RobolectricTestRunner.class)
public class AdLoadMasterTest {

    /**
     * Records the type of every success and error; view and data keep only the last success.
     */
    static class Results implements AdCallback {
        final List<String> successes = new ArrayList<>();
        final List<String> errors = new ArrayList<>();
        View view;
        AdData data;

        @Override
        public void onLoadAdError(String type, String msg) {
            errors.add(type);
        }

        @Override
        public void onLoadAdSuccess(String type, View adView, AdData adData) {
            successes.add(type);
            view = adView;
            data = adData;
        }
    }

    private AppWallActivity activity;

    @Before
    public void setUp() {
        // A fresh AppWallActivity per test supplies the context and hosts the views.
        activity = Robolectric.buildActivity(AppWallActivity.class).setup().get();
    }

    @Test
    public void nativePlacementsShowTheTestAd() {
        // Each call passes the placement, the view that hosts it, and the ids of its title, body
        // and action views; FullAdView uses different ids from the other two layouts.
        loadAndCheck("AppTopBanner", new TopAdView(activity), R.id.tv_title, R.id.tv_desc, R.id.btn_click);
        loadAndCheck("Backup", new FullAdView(activity), R.id.native_ad_title, R.id.native_ad_body,
                R.id.native_ad_call_to_action);
        loadAndCheck("Exit", new ExitAdView(activity), R.id.tv_title, R.id.tv_desc, R.id.btn_click);
    }

    private void loadAndCheck(String placement, AdBaseView container, int titleId, int bodyId, int actionId) {
        Results results = new Results();
        new AdLoadMaster(activity, results).loadAd(placement, container);
        // Loading completes through work posted to the main looper, so results are read only after
        // idling it.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one success, for this placement and no other; the first argument names the
        // placement if this fails.
        assertEquals(placement, results.successes.toString(), "[" + placement + "]");
        String adUnit = AdsPreference.getInstance(activity).getPlacementItem(placement).getAm_id();
        // The loaded ad's title contains the ad unit configured for the placement, which ties the
        // result to that config entry.
        assertTrue(results.data.getAdTitle(), results.data.getAdTitle().contains(adUnit));
        // The title, body and call-to-action views must show the texts carried in the ad data.
        assertEquals(results.data.getAdTitle(), text(results.view, titleId));
        assertEquals(results.data.getAdBody(), text(results.view, bodyId));
        assertEquals(results.data.getAdCallToAction(), text(results.view, actionId));
    }

    @Test
    public void placementMissingFromConfigLoadsNothing() {
        Results results = new Results();
        new AdLoadMaster(activity, results).loadAd("NoSuchPlacement", new TopAdView(activity));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.successes.isEmpty());
        // A placement absent from the config gives neither callback, not even an error.
        assertTrue(results.errors.isEmpty());
    }

    @Test
    public void cancelledLoadThatFailsReportsNothing() {
        Results results = new Results();
        // The subclass starts the real native load, cancels it at once, and then reports a failure
        // the way the pending load's listener would. After cancel, handleError must not reach the
        // callback.
        new AdmobHandler(activity, "Backup", "unit", results, null, AdType.NATIVE, false) {
            @Override
            protected void loadNativeAd() {
                super.loadNativeAd();
                cancel();
                handleError("errorCode:3"); // what the ad listener does when the pending load fails
            }
        }.loadForType(AdType.NATIVE);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.successes.isEmpty());
        assertTrue(results.errors.toString(), results.errors.isEmpty());
    }

    @Test
    public void bubblesShowAllFourPicturesAndStopWhenDetached() throws Exception {
        // Built in code it has no pictures and draws nothing.
        new BubbleIconLayout(activity).draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        // Four drawables are given for the four bubble attributes, and each must appear among the
        // drawn bitmaps.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.bubble_pic_one, "@drawable/ab_ic_menu")
                .addAttribute(R.attr.bubble_pic_two, "@drawable/ab_ic_search")
                .addAttribute(R.attr.bubble_pic_three, "@drawable/ic_refresh")
                .addAttribute(R.attr.bubble_pic_four, "@drawable/refresh").build();
        BubbleIconLayout bubbles = new BubbleIconLayout(activity, attrs);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Attachment matters here, because attaching and detaching drive the running flag checked
        // below.
        content.addView(bubbles);
        bubbles.layout(0, 0, 300, 300);
        final Set<Bitmap> drawn = new HashSet<>();
        // This canvas records each distinct bitmap drawn instead of painting, so the set counts
        // the pictures shown.
        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                drawn.add(bitmap);
            }
        };
        // Draws up to 800 frames 10 ms apart, stopping as soon as all four pictures have appeared.
        for (int i = 0; i < 800 && drawn.size() < 4; i++) {
            bubbles.draw(canvas);
            Thread.sleep(10);
        }
        assertEquals(4, drawn.size());

        Field running = BubbleIconLayout.class.getDeclaredField("running");
        running.setAccessible(true);
        content.removeView(bubbles);
        // The flag may clear some time after detaching, so it is polled for up to about a second.
        for (int i = 0; i < 100 && running.getBoolean(bubbles); i++) Thread.sleep(10);
        assertFalse(running.getBoolean(bubbles));
        content.addView(bubbles);
        bubbles.draw(canvas);
        // A draw after reattaching sets running again; the view is then detached so nothing keeps
        // running after the test.
        assertTrue(running.getBoolean(bubbles));
        content.removeView(bubbles);
    }

    @Test
    public void promotionShowsUntilSnoozedForSevenDays() throws Exception {
        // The first promotion in the config is the one the dialog must show.
        Promotion promotion = AdsPreference.getInstance(activity).getPromotion().get(0);
        AdLoadMaster.checkPromotion(activity);
        // The dialog appears asynchronously, so await idles the main looper until one is shown.
        final Dialog dialog = await(new Callable<Dialog>() {
            @Override
            public Dialog call() {
                return ShadowDialog.getLatestDialog();
            }
        });
        assertEquals(promotion.getTitle(), text(dialog.getWindow().getDecorView(), R.id.title));
        assertEquals(promotion.getDesc(), text(dialog.getWindow().getDecorView(), R.id.desc));
        // Waits until the big image view has a drawable before the buttons are used.
        await(new Callable<Object>() {
            @Override
            public Object call() {
                return ((ImageView) dialog.findViewById(R.id.big_img)).getDrawable();
            }
        });

        dialog.findViewById(R.id.go_to_market).performClick();
        // The market button must start a VIEW intent carrying the promotion's URL.
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(promotion.getUrl(), market.getDataString());

        ((ToggleButton) dialog.findViewById(R.id.toggleButton)).setChecked(true);
        // Checking the toggle and then pressing the negative button snoozes the promotion; the
        // times taken before and after the click bound when the snooze ends.
        long before = System.currentTimeMillis();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        long limit = AdsPreference.getInstance(activity).getPromotionLimit();
        // 7 * 24 * 3600 * 1000 is 604,800,000 ms. The limit must lie at least seven days after the
        // click started and at most seven days after now.
        assertTrue(limit - before >= 7 * 24 * 3600 * 1000L && limit - System.currentTimeMillis() <= 7 * 24 * 3600 * 1000L);

        // The static dialog field is cleared, so only a newly shown dialog could set it again.
        AdLoadMaster.promotionDialog = null;
        AdLoadMaster.checkPromotion(activity);
        // During the snooze, checkPromotion shows nothing.
        assertNull(AdLoadMaster.promotionDialog);
        // AdsPreference keeps the first test's context, so its preferences outlive this test.
        AdsPreference.getInstance(activity).setPromotionLimit(0);

        // The dialog being shown and the market click must each have been logged as an analytics
        // event under this tag.
        String events = ShadowLog.getLogsForTag("FirebaseAnalytics").toString();
        assertTrue(events, events.contains("ad_static_popwindow"));
        assertTrue(events, events.contains("btn_ad_popwindow_click"));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static <T> T await(Callable<T> check) throws Exception {
        // Tries up to 1000 rounds 10 ms apart, about ten seconds in all. Each round idles the main
        // looper, then returns the first non-null result.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = check.call();
            if (result != null) return result;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}

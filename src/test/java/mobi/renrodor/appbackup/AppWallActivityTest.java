/*
 * Opens AppWallActivity and checks that the first promotion from AdsPreference is shown with its
 * title, description and a loaded icon, and that its install button starts an ACTION_VIEW intent
 * for the promotion's URL.
 */
package mobi.renrodor.appbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import mobi.elrora.appbackuppro.R;
import mobi.renrodor.advertise.common.ads.AdsPreference;
import mobi.renrodor.advertise.common.ads.Promotion;

@RunWith(RobolectricTestRunner.class)
public class AppWallActivityTest {

    @Test
    public void listsThePromotionWithAnInstallButton() throws Exception {
        AppWallActivity activity = Robolectric.buildActivity(AppWallActivity.class).setup().get();
        // No promotion is set up here, so the test relies on at least one being present already.
        Promotion promotion = AdsPreference.getInstance(activity).getPromotion().get(0);
        View content = activity.findViewById(android.R.id.content);

        assertEquals(promotion.getTitle(), ((TextView) content.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(promotion.getDesc(), ((TextView) content.findViewById(R.id.tv_desc)).getText().toString());
        // The icon loads asynchronously; the loop waits up to 200 rounds of 50 ms, about 10
        // seconds, idling the main looper each time.
        ImageView icon = content.findViewById(R.id.iv_icon);
        for (int i = 0; i < 200 && icon.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(icon.getDrawable());
        TextView install = content.findViewById(R.id.btn_click);
        assertEquals(activity.getString(R.string.install), install.getText().toString());

        install.performClick();
        // Robolectric records the started intent instead of launching anything, so it is read back
        // here.
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(promotion.getUrl(), market.getDataString());
    }
}

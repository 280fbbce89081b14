/*
 * Checks that the application starts with ad placements, and that a copy flagged as paid ends
 * onCreate with no ads stored.
 */
package mobi.renrodor.appbackup;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import billing.iab.helper.DeviceCheck;
import mobi.renrodor.advertise.common.ads.AdsPreference;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void onlyAnUnpaidCopyStartsWithAds() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // Before the pro flag changes, the default startup has left a "Backup" placement in the ad
        // preferences.
        assertNotNull(AdsPreference.getInstance(app).getPlacementItem("Backup"));

        DeviceCheck.setProVersion(true);
        try {
            // The preference is given a value first, so the null read after onCreate shows that
            // onCreate itself cleared it.
            AdsPreference.getInstance(app).setAds("");
            app.onCreate();
            assertNull(AdsPreference.getInstance(app).getAds());
        } finally {
            // The pro flag is static, so it is always set back to unpaid, even when the assertion
            // fails, and later tests start from an unpaid copy.
            DeviceCheck.setProVersion(false);
        }
    }
}

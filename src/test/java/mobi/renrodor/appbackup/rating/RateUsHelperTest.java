/*
 * Robolectric tests for the rate-us dialog. setUp shows it on a fresh AppCompatActivity and keeps
 * that dialog. Each test then gives a star rating through the bar's listener. A rating of 5 opens
 * the store page with a view intent. A rating of 2 opens a feedback dialog whose typed text is
 * sent with ACTION_SENDTO. In both cases the rating dialog ends up closed.
 */
package mobi.renrodor.appbackup.rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.RatingBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import mobi.elrora.appbackuppro.R;

@RunWith(RobolectricTestRunner.class)
public class RateUsHelperTest {

    private AppCompatActivity activity;
    private Dialog dialog;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RateUsHelper.showRateUsDialog(activity);
        // Captured before any rating, so the feedback dialog opened later does not replace it in
        // this field.
        dialog = ShadowDialog.getLatestDialog();
    }

    @Test
    public void highRatingOpensTheStorePage() {
        rate(5);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().contains("mobi.elrora.appbackuppro"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void lowRatingMailsTheTypedFeedback() {
        rate(2);
        // The feedback dialog is a separate, newer alert; its custom view is the text field.
        AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(feedback).getView()).setText("too slow");
        feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the send intent be started before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        // The body starts with the rate label, " : 2", a newline, the typed text and a newline;
        // anything after that is not checked.
        assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT).startsWith(
                activity.getString(R.string.rateuslib_rate) + " : 2\ntoo slow\n"));
        assertFalse(dialog.isShowing());
    }

    private void rate(int stars) {
        RatingBar bar = (RatingBar) dialog.findViewById(R.id.ratingBar);
        bar.setRating(stars);
        // The listener is called directly with fromUser true, as a touch would report it.
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, stars, true);
    }
}

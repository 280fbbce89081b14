/*
 * Builds and shows a rating dialog, then hands its RatingBar to a RateUsController. The
 * controller's hooks either send feedback by email or open this app's store page. Its finish
 * listener closes the dialog if the dialog is still showing.
 */
package mobi.renrodor.appbackup.rating;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;

import alvin.rateuslib.RateUsController;
import mobi.renrodor.appbackup.AppBackupUtils;
import mobi.elrora.appbackuppro.R;

public class RateUsHelper {
    public static void showRateUsDialog(final Activity activity) {
        final LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.rateuslib_layout_rate_us_ratingbar, null);
        // The only button, labelled not now, has no listener; AlertDialog dismisses itself when
        // any of its buttons is pressed.
        final AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.rateuslib_rate_us)
                .setView(view)
                .setPositiveButton(R.string.rateuslib_not_now, null)
                .create();
        // Touches outside the dialog do not close it, but the back key still can, because
        // cancelable is left at its default.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

        RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
        new RateUsController(activity, ratingBar) {

            @Override
            protected void onFeedback(int rate, String feedback) {
                // The message is the rate label, the star count and the user's text. For example,
                // rate 2 with the feedback "slow" gives the label, then " : 2", a newline, "slow"
                // and a final newline.
                String content = activity.getApplicationContext().getString(R.string.rateuslib_rate) + " : " + rate + "\n"
                        + feedback + "\n";
                AppBackupUtils.sendFeedbackEmail(activity, content);
            }

            @Override
            protected void onRateInStore() {
                // Uses this app's own package name, so the store page shown is the one for the
                // running app.
                AppBackupUtils.openStorePage(activity, activity.getPackageName());
            }
        }.setOnFinishListener(new RateUsController.OnFinishListener() {
            @Override
            public void onFinish() {
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
            }
        });
    }
}

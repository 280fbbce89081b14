package alvin.rateuslib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RatingBar;

/**
 * Stand-in for the rate-us library's controller (not served): a rating given on the bar leads to the
 * store for 4 stars or more, else to a text box whose text goes to onFeedback; either way onFinish follows.
 */
public abstract class RateUsController {

    public interface OnFinishListener {
        void onFinish();
    }

    private OnFinishListener onFinishListener;

    public RateUsController(final Activity activity, RatingBar ratingBar) {
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                if (!fromUser)
                    return;
                final int rate = Math.round(rating);
                if (rate >= 4) {
                    onRateInStore();
                    finish();
                    return;
                }
                final EditText text = new EditText(activity);
                new AlertDialog.Builder(activity)
                        .setView(text)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onFeedback(rate, text.getText().toString());
                                finish();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();
            }
        });
    }

    protected abstract void onFeedback(int rate, String feedback);

    protected abstract void onRateInStore();

    public void setOnFinishListener(OnFinishListener listener) {
        onFinishListener = listener;
    }

    private void finish() {
        if (onFinishListener != null)
            onFinishListener.onFinish();
    }
}

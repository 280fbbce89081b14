/*
 * Shows a centered progress dialog for moving apps. Callers set a maximum, report progress in
 * increments and finally enable the Done button. The ad area stays hidden until Done is first
 * tapped; that tap relabels the button to Back and reveals the ad area. The second tap dismisses
 * the dialog, and it finishes the host activity when that activity is an EditBackupPathActivity.
 * Every public method touches views found in onCreate, so it must be called after the dialog has
 * been shown.
 */
package mobi.renrodor.appbackup.ads;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import mobi.renrodor.appbackup.EditBackupPathActivity;
import mobi.renrodor.appbackup.AppBackupUtils;
import mobi.elrora.appbackuppro.R;

public class MoveAppDialog extends Dialog {

    private Activity activity;

    /**
     * Running total built up by addProgress. Nothing resets it, so it accumulates for the dialog's
     * whole life.
     */
    private int progress = 0;
    private int max = 0;

    private TextView progressText;
    private TextView sumText;
    private ProgressBar progressBar;
    private TextView doneButton;
    private LinearLayout adLayout;

    public MoveAppDialog(Activity activity) {
        super(activity);

        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.move_app_dialog);

        adLayout = (LinearLayout) findViewById(R.id.mid_dialog_ad_layout);
        // Hidden until the first Done tap in enableDoneButton makes it visible.
        adLayout.setVisibility(View.GONE);

        progressBar = (ProgressBar) findViewById(R.id.move_pb);
        progressBar.setProgress(0);
        progressText = (TextView) findViewById(R.id.progress_tv);
        sumText = (TextView) findViewById(R.id.sum_tv);

        doneButton = (TextView) findViewById(R.id.done_tv);
        // Stays disabled, with no listener, until enableDoneButton is called.
        doneButton.setEnabled(false);

        Window window = getWindow();
        if (window == null) {
            return;
        }
        window.setLayout(activity.getResources().getDisplayMetrics().widthPixels - AppBackupUtils.dpToPx(40), WindowManager.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(R.color.transparent);
        window.setGravity(Gravity.CENTER);


    }

    /**
     * The value is a delta added to the total, not an absolute position.
     */
    public void addProgress(int value) {
        progress += value;
        updateProgress();
    }

    /**
     * This also sets the bar's max, so it should come before progress is reported for the bar and
     * the text to agree.
     */
    public void setMax(int value) {
        this.max = value;
        progressBar.setMax(max);
    }

    private void updateProgress() {
        progressBar.setProgress(progress);
        sumText.setText(progress + " / " + max);
        // The percentage is truncated: for example, progress 3 of max 8 gives 0.375 * 100 = 37.5,
        // shown as 37%. With max 0 and progress 0, the float division gives NaN, which casts to 0.
        progressText.setText((int) (((float) progress / (float) max) * 100) + "%");
    }

    public void enableDoneButton() {
        doneButton.setEnabled(true);
        // The first-tap listener swaps itself for a second listener, so a single button serves as
        // Done and then as Back.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doneButton.setText(activity.getString(R.string.back));
                adLayout.setVisibility(View.VISIBLE);
                doneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                        if (activity instanceof EditBackupPathActivity) {
                            activity.finish();
                        }
                    }
                });
            }
        });
    }
}

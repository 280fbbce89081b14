/*
 * Shows a promotion dialog only after the promotion's picture has loaded. A background task takes
 * the first stored promotion and builds a Glide request for its image. The task blocks until the
 * load finishes, and when the image is ready it posts showDialog to the main thread. showDialog
 * fills promotion_dialog with the icon, the big image from the same request, the title and the
 * description, plus a button that opens the promotion URL. If the toggle is checked when the
 * dialog is dismissed, the stored promotion limit moves a week ahead. The fields showing and
 * cancelled link the task, the Glide callback and cancel.
 */
package mobi.renrodor.advertise.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mobi.renrodor.advertise.R;
import mobi.renrodor.advertise.util.AdAnalytics;
import mobi.renrodor.advertise.util.AdLog;
import mobi.renrodor.advertise.common.ads.AdsPreference;
import mobi.renrodor.advertise.common.ads.Promotion;

public class PromotionDialog {
    String logTag = "PromotionDialog";
    /**
     * Set by the background task and reused by showDialog for the big image; showDialog only runs
     * from this builder's listener, so the field is already assigned by then.
     */
    RequestBuilder requestBuilder;
    AlertDialog.Builder dialogBuilder;
    /**
     * Set on the first ready callback so that later callbacks do not post a second dialog.
     */
    boolean showing = false;
    /**
     * Read only in onResourceReady, so cancelling after the dialog has been posted has no effect.
     */
    boolean cancelled = false;
    public PromotionDialog(@NonNull final Context context) {
        // Runs off the main thread because the get() at the end of this task blocks until the
        // image request finishes. The executor is shut down, so its thread ends with the task.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                List<Promotion> promotions = AdsPreference.getInstance(context).getPromotion();
                // A missing or empty list shows nothing; only the first promotion is ever used.
                if (promotions == null || promotions.size() == 0) return;
                final Promotion promotion = promotions.get(0);
                final String promotionImg = promotion.getImg();
                Log.e(logTag, "~~~~~~~~~~~~~~~~promotion promotionImg:" + promotionImg);
                if (TextUtils.isEmpty(promotionImg)) return;
                if (promotionImg.startsWith("res://")) {
                    int imgId = 0;
                    try {
                        imgId = context.getResources().getIdentifier(promotionImg.replace("res://", ""), "drawable", context.getPackageName());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (imgId == 0) return;
                    requestBuilder = Glide.with(context).load(imgId);
                } else {
                    requestBuilder = Glide.with(context).load(promotionImg);
                }

                try {
                    // 图片加载完成后再弹出对话框
                    requestBuilder.listener(new RequestListener() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                                    AdLog.log(logTag, "~~~~~~~~~~~~~~~~onLoadFailed");
                                    // Returning false leaves failure handling to Glide; no dialog
                                    // follows, and the get() below then throws ExecutionException,
                                    // which is printed.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                    // Shows the dialog at most once, and not at all after
                                    // cancel(true). Glide calls this on its own thread, so the
                                    // dialog is shown from the main thread.
                                    if (!showing && !cancelled) {
                                        showing = true;
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                showDialog(context, promotion);
                                            }
                                        });
                                    }
                                    AdLog.log(logTag, "~~~~~~~~~~~~~~~~onResourceReady.title:" + promotion.getTitle());
                                    // Returning false lets Glide still deliver the resource to the
                                    // request's target.
                                    return false;
                                }
                            });
                    // submit() starts the load and get() blocks this executor thread until it
                    // completes or fails.
                    requestBuilder.submit().get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }


                AdLog.log(logTag, "~~~~~~~~~~~~~~~~PromotionDialog end." + promotionImg);
            }
        });
        executor.shutdown();
    }

    /**
     * Passing false allows showing again, but only for a ready callback that has not fired yet.
     */
    public void cancel(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * Must run on the main thread with a context that can host a dialog; any exception while
     * building is caught and printed, and then no dialog appears.
     */
    final void showDialog(final Context context, final Promotion promotion){
        try {
            AdLog.log(logTag, "~~~~~~~~~~~~~~~~showDialog.title:" + promotion.getTitle());
            final View view = LayoutInflater.from(context).inflate(R.layout.promotion_dialog, null);
            ImageView ivBigImg = view.findViewById(R.id.big_img);
            ImageView ivAppIcon = view.findViewById(R.id.app_icon);

            // Without an icon the dialog is never shown, even though the big image has already
            // loaded.
            if (TextUtils.isEmpty(promotion.getIcon())) return;

            if (promotion.getIcon().startsWith("res://")) {
                int iconId = context.getResources().getIdentifier(promotion.getIcon().replace("res://", ""), "drawable", context.getPackageName());
                if (iconId == 0) return;
                Glide.with(context).load(iconId).into(ivAppIcon);
            } else {
                Glide.with(context).load(promotion.getIcon()).into(ivAppIcon);
            }

            // Reuses the builder that already loaded the picture, listener included; showing is
            // already true, so that listener cannot post a second dialog.
            requestBuilder.into(ivBigImg);

            TextView goToMarket = view.findViewById(R.id.go_to_market);
            goToMarket.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AdAnalytics.logButtonClick(context);
                    try {
                        // The URL is parsed as it is; if no activity can handle it, the exception
                        // is caught and printed.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(promotion.getUrl())));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            TextView tvTitle = view.findViewById(R.id.title);
            TextView tvDesc = view.findViewById(R.id.desc);
            tvTitle.setText(promotion.getTitle());
            tvDesc.setText(promotion.getDesc());
            ToggleButton toggleButton = view.findViewById(R.id.toggleButton);
            toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });

            dialogBuilder = new AlertDialog.Builder(context);
            // The negative button has no listener of its own and only dismisses the dialog, which
            // fires the dismiss listener below.
            dialogBuilder.setNegativeButton(context.getString(R.string.done), null);
            dialogBuilder.setView(view);
            dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    ToggleButton tb = view.findViewById(R.id.toggleButton);
                    if (tb.isChecked()) {
                        // Checked at dismissal, the toggle defers the promotion for 7 days.
                        AdsPreference.getInstance(context).setPromotionLimit(System.currentTimeMillis() + DateUtils.WEEK_IN_MILLIS);
                    }
                }
            });
            dialogBuilder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}

/*
 * Shows backup progress in a full-screen, bottom-gravity dialog and, once the backup ends,
 * replaces the progress views with a result summary and an ad. The caller shows the dialog so
 * onCreate builds the views, then calls setItems, then addSize and onItemBackedUp for each item,
 * and finally onFailed or onAllDone. Both end calls go through showSuccess, which sets isFinished.
 * From then on an ad view that arrives through onLoadAdSuccess, or one already held, is passed to
 * onAdReady, and isAdShown keeps it from being added twice. Backed-up items reach
 * BackupListAdapter through the shared backedUpItems list.
 */
package mobi.renrodor.appbackup.backup;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import mobi.renrodor.advertise.AdLoadMaster;
import mobi.renrodor.advertise.util.AdLog;
import mobi.renrodor.advertise.common.data.AdData;
import mobi.renrodor.advertise.interf.AdCallback;
import mobi.renrodor.appbackup.AppBackupUtils;
import mobi.renrodor.appbackup.AppLog;
import mobi.renrodor.appbackup.ads.FullAdView;
import mobi.renrodor.common.app.AppInfo;
import mobi.elrora.appbackuppro.R;
import base.app.config.DeviceCheck;
import mobi.elrora.wifitransfer.TransferUtils;

public class BackupDialog extends Dialog implements AdCallback
{
	private static String TAG = "BackupAdDialog";

	private Context context;

	private DialogViews views;
	private BackupListAdapter adapter;
	/**
	 * Same list object the adapter reads; the dialog appends to it and then calls
	 * notifyDataSetChanged.
	 */
	private List<AppInfo> backedUpItems = new CopyOnWriteArrayList<>();
	private boolean isAdShown = false;
	/**
	 * Sum of getSize over the non-null entries given to setItems; backedUpSize grows only through
	 * addSize, and both are shown formatted as done/total.
	 */
	private long totalSize = 0;
	private long backedUpSize = 0;
	private List<AppInfo> items = new ArrayList<>();

	private int successCount = 0;
	/**
	 * Set by showSuccess; it switches the back icon from calling the listener to dismissing, and
	 * lets late ad callbacks show the ad at once.
	 */
	private boolean isFinished = false;
	/**
	 * Last ad view delivered by onLoadAdSuccess; null until one arrives.
	 */
	private View adView;
	private DismissListener dismissListener;

	public BackupDialog(Context context)
	{
		super(context);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		views = new DialogViews(context);
		setContentView(views.rootView);
		Window window = getWindow();
		if (window == null) return;
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// 宽度持平
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		window.setGravity(Gravity.BOTTOM);
		// The final call sets false, so these leave the dialog closable neither by the back key
		// nor by an outside touch; only the back icon's handler closes it.
		setCanceledOnTouchOutside(true);
		setCancelable(false);
		setCanceledOnTouchOutside(false);


		// The ad loads independently of progress reports, so its callbacks may come before or
		// after the finished state, which is why both paths check isFinished.
		if (DeviceCheck.isAdsDisabled() == false)
			new AdLoadMaster(context, this).loadAd("Backup", new FullAdView(context));
		setupListeners();
	}

	/**
	 * An error matters only after the backup has finished: it retries showing any view kept from
	 * an earlier success, and onAdReady ignores a null one.
	 */
	@Override
	public void onLoadAdError(String placeId, String error)
	{
		if (isFinished)
			onAdReady(adView);
	}

	@Override
	public void onLoadAdSuccess(String placeId, View view, AdData object)
	{
		adView = view;
		AdLog.log(TAG, "~~~~~~~~~~~~~~mAdView:" + adView);
		// Before the backup finishes the view is only kept; showSuccess shows it.
		if (isFinished)
			onAdReady(view);
	}

	@Override
	protected void onStop()
	{
		AppLog.logInfo("backupdialog onstop");
		super.onStop();
	}

	/**
	 * current is the zero-based index, in the list from setItems, of the item just processed;
	 * indices past its end are ignored. With 8 items and current 2, successCount becomes 3 and the
	 * ring shows 300/8 = 37%. Needs onCreate to have run, since adapter and views are created
	 * there.
	 */
	public void onItemBackedUp(int current)
	{
		if (current >= items.size()) return;
		successCount = current + 1;
		AppInfo info = items.get(current);
		backedUpItems.add(info);
		adapter.notifyDataSetChanged();
		// Keeps the newest row in sight as the list grows.
		views.list.scrollToPosition(backedUpItems.size() - 1);
		views.backupText.setText(context.getString(R.string.backed_up) + " " + successCount + " " + context.getString(R.string.items) + " " + TransferUtils.formatFileSize(backedUpSize) + "/" + TransferUtils.formatFileSize(totalSize));
		views.progressBar.setProgress((successCount * 100) / items.size());
	}

	private void setupListeners()
	{
		views.backIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onCloseClicked();
			}
		});

		views.list.setLayoutManager(new LinearLayoutManager(context));
		adapter = new BackupListAdapter(context, backedUpItems);
		views.list.setAdapter(adapter);
	}

	/**
	 * Before the finish the dialog does not close itself; the owner's DismissListener decides, and
	 * with none set the click does nothing.
	 */
	private void onCloseClicked()
	{
		if (isFinished())
		{
			dismiss();
			return;
		}
		DismissListener listener = dismissListener;
		if (listener == null) return;
		listener.onDismiss();
	}

	public void setItems(List<AppInfo> items)
	{
		setItemsAndTotal(items);
	}

	/**
	 * Adds to the running byte count shown by the next onItemBackedUp or showSuccess, so call it
	 * before reporting the item.
	 */
	public void addSize(long size)
	{
		backedUpSize += size;
	}

	/**
	 * Worked case: 10 items reported and 2 failed leaves successCount at 8.
	 */
	public void onFailed(int failed)
	{
		// The failure count is shown only when positive; either way the dialog moves to the
		// finished state. onItemBackedUp counted failed items too, so they are taken off here.
		successCount -= failed;
		if (failed > 0)
			views.failText.setText(context.getString(R.string.failed) + ":" + failed);
		showSuccess();
	}

	private void showSuccess()
	{
		// Set before the animation so ad callbacks arriving during it show the ad directly instead
		// of only storing it.
		isFinished = true;
		views.backupText.setText(context.getString(R.string.success) + " : " + successCount + " " + context.getString(R.string.items) + " " + TransferUtils.formatFileSize(backedUpSize) + "/" + TransferUtils.formatFileSize(totalSize));
		views.successText.setText(context.getString(R.string.success) + " : " + successCount + " items");
		views.progressBar.setProgress(100);
		// Resizes the ring from its current size to 70 dp square over 500 ms.
		Animation animation = new SizeAnimation(views.progressBar, AppBackupUtils.dpToPx(70), AppBackupUtils.dpToPx(70));
		animation.setDuration(500);
		animation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{

			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// Setting an image makes CircleProgressBar draw the drawable instead of the ring.
				views.progressBar.setImageResource(R.drawable.progress_complete);
				if (DeviceCheck.isAdsDisabled()) return;
				// Without an ad yet, one more attempt is made 3 s later with whatever adView holds
				// then; if it is still null, a later onLoadAdSuccess shows it because isFinished
				// is set.
				if (adView != null)
					onAdReady(adView);
				else
					new Handler().postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							onAdReady(adView);
						}
					}, 3000);

			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}
		});
		views.progressBar.startAnimation(animation);
	}

	private void showAd(View view)
	{
		views.adContainer.removeAllViews();
		if (view != null)
		{
			// A view can have only one parent, so it is detached from any earlier container before
			// addView.
			if (view != null && view.getParent() != null)
			{
				((ViewGroup) view.getParent()).removeView(view);
			}
			views.adContainer.addView(view);
			Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_500);
			views.adContainer.startAnimation(animation);
			animateListOut();
			isAdShown = true;
		}
	}

	private void animateListOut()
	{

		// The list shrinks to 0x0 over 300 ms; as it starts, the ring shrinks to 0 over 200 ms,
		// and only when that ends are the result views swapped in.
		Animation animation = new SizeAnimation(views.list, 0, 0);
		animation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				Animation anim = new SizeAnimation(views.progressBar, 0, 0);
				anim.setDuration(200);
				anim.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationStart(Animation animation)
					{

					}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						showResultViews();
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{

					}
				});
				views.progressBar.startAnimation(anim);
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				//Do Nothing
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}
		});
		animation.setDuration(300);
		views.list.startAnimation(animation);
		// The ad container becomes visible at once, while the shrink animations run.
		views.adContainer.setVisibility(View.VISIBLE);
	}

	private void showResultViews()
	{
		views.backupText.setVisibility(View.GONE);
		views.failText.setVisibility(View.GONE);
		views.progressBar.setVisibility(View.GONE);
		views.resultLayout.setVisibility(View.VISIBLE);
		views.successText.setVisibility(View.VISIBLE);

	}

	/**
	 * Null entries are skipped in the total, and totalSize is added to, not reset. Touches views,
	 * so it needs onCreate to have run.
	 */
	private void setItemsAndTotal(List<AppInfo> items)
	{
		views.progressBar.setProgress(0);
		this.items = items;
		for (AppInfo info : items)
		{
			if (info != null)
				totalSize += info.getSize();
		}
	}

	/**
	 * Single gate for showing an ad: nothing happens in ad-free mode, with a null view, or once
	 * one is shown.
	 */
	private void onAdReady(View view)
	{
		AdLog.log(TAG,"~~~~~~~~~~setAdSuccess~~~~isDisplayAd:" + isAdShown);
		if (DeviceCheck.isAdsDisabled()) return;
		if (!isAdShown && view != null)
			showAd(view);
	}

	public void setDismissListener(DismissListener listener)
	{
		this.dismissListener = listener;
	}

	public boolean isFinished()
	{
		return isFinished;
	}

	public void onAllDone()
	{
		showSuccess();
	}

	public interface DismissListener
	{
		void onDismiss();
	}

	public interface SizeListener
	{
		void onSizeReported(long size);
	}

	/**
	 * Holds the views found once in the inflated dialog_backup layout; each cast must match the
	 * view type declared there.
	 */
	private static class DialogViews
	{

		Context context;
		View rootView;
		private ImageView backIcon;
		private TextView backupText;
		private CircleProgressBar progressBar;
		private RecyclerView list;
		private ScrollView adContainer;
		private LinearLayout resultLayout;
		private TextView successText;
		private TextView failText;

		DialogViews(Context context)
		{
			this.context = context;
			rootView = LayoutInflater.from(context).inflate(R.layout.dialog_backup, null);
			backIcon = (ImageView) rootView.findViewById(R.id.back_iv);
			progressBar = (CircleProgressBar) rootView.findViewById(R.id.circle_progress);
			backupText = (TextView) rootView.findViewById(R.id.backup_tv);
			failText = (TextView) rootView.findViewById(R.id.fail_result_tv);
			list = (RecyclerView) rootView.findViewById(R.id.backuped_list);
			adContainer = (ScrollView) rootView.findViewById(R.id.ad_view);
			resultLayout = (LinearLayout) rootView.findViewById(R.id.result_ll);
			successText = (TextView) rootView.findViewById(R.id.success_result_tv);
		}
	}

}

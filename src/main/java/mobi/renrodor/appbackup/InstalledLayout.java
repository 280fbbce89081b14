/*
 * Shows the installed-app list with search, check-all, refresh and a backup button, and runs
 * backups of the selected apps. Selection lives in the adapter's AppInfo items. Taps toggle items,
 * then pushCounts reports the counts to the callbacks and updateActionMode opens or ends a
 * contextual bar offering uninstall and send. A backup runs in an inner AsyncTask on the
 * application executor: onPreExecute checks the list and free space and opens a progress dialog,
 * and the worker backs up each app and posts progress to this layout's Handler, which forwards it
 * to the current task's dialog. Failures become a pending alert that is shown when the progress
 * dialog is dismissed.
 */
package mobi.renrodor.appbackup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.permission.StoragePermissionChecker;
import storage.volume.StorageUtils;
import storage.volume.StorageVolume;
import storage.volume.VolumeManagerFactory;
import mobi.renrodor.appbackup.backup.BackupDialog;
import mobi.renrodor.appbackup.backup.BackupDialog.DismissListener;
import mobi.renrodor.appbackup.backup.BackupDialog.SizeListener;
import mobi.renrodor.common.app.ApkUtils;
import mobi.renrodor.common.app.AppInfo;
import mobi.elrora.appbackuppro.R;
import mobi.elrora.wifitransfer.ScanActivity;
import mobi.elrora.wifitransfer.TransferUtils;

/**
 * Implements the three listener interfaces so the layout itself handles list taps, long presses
 * and button clicks; bindViews registers it on each view.
 */
public class InstalledLayout extends LinearLayout implements
		OnItemClickListener, View.OnClickListener, OnItemLongClickListener {

	/**
	 * Inflated in bindViews and added as the list header, so it takes list position 0 and every
	 * list position is one more than its adapter index. setHeaderView replaces its content.
	 */
	LinearLayout headerLayout;
	EditText searchEditText;
	ImageButton clearSearchButton;
	ListView appListView;
	TextView emptyTextView;
	ProgressBar loadingBar;
	Button backupButton;
	ImageButton checkAllButton;
	ImageButton refreshButton;
	StorageStatusBar storageBar;

	/**
	 * Null until setApps runs, and set back to null when a refresh is confirmed; most users check
	 * for null before touching it.
	 */
	ArchivedAppAdapter adapter;
	/**
	 * Non-null while the contextual bar is shown; cleared by finishActionMode and by
	 * onDestroyActionMode when the bar closes by other means.
	 */
	ActionMode actionMode;
	AppCompatActivity activity;
	AppListCallback callbacks;
	/**
	 * The most recently constructed task, set in its constructor; the handler reads this task's
	 * dialog to route progress messages.
	 */
	private BackupTask backupTask = null;
	/**
	 * Failure report built by showBackupFailure but not yet shown; showPendingDialog shows it once
	 * and clears it.
	 */
	private AlertDialog pendingDialog = null;

	public InstalledLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Walks every item the adapter currently reports and keeps the selected ones in adapter order.
	 * Returns an empty list, not null, when there is no adapter.
	 */
	private List<AppInfo> getSelectedAppList() {
		List<AppInfo> adapterList = new ArrayList<AppInfo>();
		if (adapter != null) {
			for (int i = 0, n = adapter.getCount(); i < n; i++) {
				AppInfo app = (AppInfo) adapter.getItem(i);
				if (app.isSelected()) {
					adapterList.add(app);
				}
			}
		}
		return adapterList;
	}

	/**
	 * Safe to call repeatedly; the null check skips it when no bar is open.
	 */
	private void finishActionMode() {
		if (actionMode != null) {
			actionMode.finish();
			actionMode = null;
		}
	}

	/**
	 * The selection is read again when Yes is pressed rather than when the dialog opens, and one
	 * uninstall request is started per selected package.
	 */
	private void showUninstallConfirm() {
		if (handleEmptySelection())
			return;

		new AlertDialog.Builder(getContext())
				.setTitle(R.string.uninstall_confirm_title)
				.setMessage(R.string.uninstall_confirm_msg)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (adapter != null) {
									for (int i = 0, n = adapter.getCount(); i < n; i++) {
										AppInfo app = (AppInfo) adapter.getItem(i);
										if (app.isSelected()) {
											ApkUtils.uninstallApp(getContext(),
													app.getPackageName());
										}
									}

								}
							}

						}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();

	}

	/**
	 * 检查是否未选中任何项,
	 * @return 如果未选中,返回true
	 */
	private boolean handleEmptySelection() {
		List<AppInfo> selectedList = getSelectedAppList();

		if (selectedList == null || selectedList.size() == 0) {
			AppBackupUtils.showNoItemSelectedToast(getContext());
			return true;
		}

		return false;
	}

	/**
	 * Only informs the user; the protected app stays selected.
	 */
	private void showProtectedWarning() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
		dialog.setIcon(R.drawable.lock);
		dialog.setTitle(R.string.protected_app_selected_title);
		dialog.setMessage(R.string.protected_apps_found_msg);
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		dialog.show();
	}

	/**
	 * The order of R.array.send_way must match the cases: 0 sends through the scanner transfer
	 * screen, 1 through the system share sheet. Both read the selection when the item is chosen.
	 */
	private void showSendChooser() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
		dialog.setItems(R.array.send_way, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dl, int which) {
				switch (which) {
				case 0:
					transferWithScanner(getSelectedAppList());
					break;
				case 1:
					shareFiles(getSelectedAppList());
					break;
				}

			}
		});

		dialog.show();
	}

	/**
	 * The message view exists only after show, so the link movement method is set afterwards; it
	 * makes the HTML links in the message (built with Html.fromHtml) clickable. The field is then
	 * cleared so a later dismissal cannot show an old report.
	 */
	private void showPendingDialog() {
		if (pendingDialog != null) {
			pendingDialog.show();
			((TextView) pendingDialog.findViewById(android.R.id.message))
					.setMovementMethod(LinkMovementMethod.getInstance());
			pendingDialog.show();
			pendingDialog = null;
		}
	}

	/**
	 * Starts the bar on the first selection; later changes invalidate it so onPrepareActionMode
	 * updates the title count, and zero selected ends it. Needs activity to have been set through
	 * setSherlockActivity.
	 */
	private void updateActionMode() {

		if (adapter.countSelected() > 0) {
			if (actionMode == null) {
				actionMode = activity.startSupportActionMode(actionModeCallback);
			} else {
				actionMode.invalidate();
			}
		} else {

			finishActionMode();
		}
	}

	/**
	 * The toggleAll result selects the icon: 0 means nothing selected, 2 means all, anything else
	 * a partial selection. The protected warning is checked only when something ends up selected.
	 */
	private void onCheckAllClicked() {
		if (adapter != null) {
			int result = adapter.toggleAll();
			if (result == 0) {
				checkAllButton.setImageResource(R.drawable.check_box_no);
			} else {
				if (result == 2) {
					checkAllButton.setImageResource(R.drawable.check_box_all);
				} else {
					checkAllButton.setImageResource(R.drawable.check_box_part);
				}
				if (adapter.hasSelectedProtected())
					showProtectedWarning();
			}
			pushCounts();
			updateActionMode();
		}
	}

	/**
	 * Uses the button's selected state, while onCheckAllClicked sets its image, so the two paths
	 * show the state differently.
	 */
	private void syncCheckAllState() {
		if (adapter != null) {
			if (adapter.allSelected()) {
				checkAllButton.setSelected(true);
			} else {
				checkAllButton.setSelected(false);

			}
		}
	}

	/**
	 * Returns true only when an adapter exists and the counts were reported.
	 */
	public boolean pushCounts() {
		boolean result = false;
		if (adapter != null) {
			reportSelectionCount(adapter.countSelected(), adapter.getCount());
			result = true;
		}

		return result;
	}

	/**
	 * The stored sort type is preselected. The choice goes through postSortOrder so that sorting
	 * and saving happen in the handler.
	 */
	public void showSortDialog() {
		if (adapter == null)
			return;
		int oldSortType = SettingActivity.getInstalledAppListSortType(getContext());
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setSingleChoiceItems(R.array.sort_list, oldSortType,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						postSortOrder(which);
						dialog.dismiss();
					}
				});

		builder.show();
	}

	/**
	 * Any button click first closes the contextual bar; the selection itself stays in the adapter.
	 */
	@Override
	public void onClick(View v) {

		finishActionMode();
		if (v == backupButton) {

			// When requestPermissions returns true, this click does nothing more; the user has to
			// tap Backup again.
			StoragePermissionChecker checker = new StoragePermissionChecker((Activity) getContext());
			if (checker.requestPermissions()) {
				return;
			}

			if (!AppBackupUtils.isStorageWritable(getContext())) {
				AppBackupUtils.showSdCardNotMountedToast(getContext());

				return;

			}

			if (isBackupAllowed()) {

				// Disabled while a task runs; onCancelled, onPostExecute and the progress dialog's
				// dismiss listener enable it again.
				backupButton.setEnabled(false);
				new BackupTask(getContext(), getSelectedAppList())
						.executeOnExecutor(MyApplication.getExecutor());
			}

		} else if (v == clearSearchButton) {
			String inputString = searchEditText.getText().toString();
			// Clearing has two steps: a tap with text empties the field, which triggers the
			// watcher to filter with an empty string; a tap with no text hides the search bar.
			if (inputString != null && !inputString.equals("")) {

				searchEditText.setText("");

			} else {

				LinearLayout searchBar = (LinearLayout) findViewById(R.id.installed_apps_search_bar_layout);
				if (searchBar != null)
					searchBar.setVisibility(GONE);

			}
		} else if (v == checkAllButton) {

			onCheckAllClicked();

		} else if (v == refreshButton) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(R.string.menu_refresh);
			builder.setMessage(R.string.refresh_confirm);
			builder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The cache is cleared before the lists are reloaded, so the reload
							// does not reuse old entries.
							ApkUtils.clearCache(getContext(), true,
									IconCache.getDefaultIcon(getContext()));
							if (callbacks != null) {
								// The adapter is dropped before reloadAllLists, so filters and
								// selections ignore the old list until setApps installs a new one.
								// The dialog stays open when no callbacks are set.
								adapter = null;
								callbacks.reloadAllLists();
								dialog.dismiss();
							}

						}
					});
			builder.setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});

			builder.show();
		}

	}

	/**
	 * The children exist once inflation finishes, so bindViews can look them up here.
	 */
	@Override
	protected void onFinishInflate() {

		bindViews();
		super.onFinishInflate();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The list has a header view added in bindViews, so adapter index is list position minus
		// one; a tap on the header at position 0 selects nothing.
		if (position > 0)
			toggleSelection(position - 1);

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Position 0 is the header row, which has no app menu.
		if (position == 0)
			return true;
		// Converts the list position to an adapter index, as in onItemClick.
		position--;
		if (adapter != null) {
			final AppInfo app = (AppInfo) adapter.getItem(position);
			final Context context = getContext();
			final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setIcon(app.getIcon());
			dialog.setTitle(app.getLabel());

			// The order of R.array.backup_long_click_list must match cases 0 to 5.
			dialog.setItems(R.array.backup_long_click_list,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dlg, int which) {
							switch (which) {

							case 0:

								// Runs the same permission and storage checks as the Backup
								// button, but backs up a one-item list and leaves backupButton
								// enabled.
								StoragePermissionChecker checker = new StoragePermissionChecker(InstalledLayout.this.getContext());
								if (checker.requestPermissions()) {
									return;
								}


								if (!AppBackupUtils.isStorageWritable(context)) {
									AppBackupUtils
											.showSdCardNotMountedToast(context);
									return;
								}

								List<AppInfo> adapterList = new ArrayList<AppInfo>();
								adapterList.add(app);
								if (isBackupAllowed())

									new BackupTask(getContext(), adapterList)
											.executeOnExecutor(MyApplication
													.getExecutor());

								break;

							case 1:
								ApkUtils.launchApp(context, app.getPackageName());

								break;

							case 2:
								ApkUtils.uninstallApp(context,
										app.getPackageName());
								break;

							case 3:
								ApkUtils.openAppSettings(context,
										app.getPackageName());
								break;
							case 4:
								AppBackupUtils.shareApp(context, app);

								break;
							case 5:

								ApkUtils.openStoreLink(context,
										app.getPackageName());
								break;
							}

						}
					});

			dialog.show();

		}

		return true;
	}

	/**
	 * Each call builds a new adapter, so any earlier selection and filter state is dropped. The
	 * stored sort type is applied before the adapter is attached. The empty view replaces the list
	 * when the adapter has no items. refreshCounts reaches the callbacks, so they must be set
	 * first.
	 */
	public void setApps(List<AppInfo> list) {
		adapter = new ArchivedAppAdapter(getContext(), list);
		adapter.setSortMode(SettingActivity.getInstalledAppListSortType(getContext()));
		appListView.setAdapter(adapter);
		loadingBar.setVisibility(View.GONE);

		if (adapter.getCount() == 0) {
			appListView.setVisibility(View.GONE);
			emptyTextView.setVisibility(View.VISIBLE);
		} else {

			appListView.setVisibility(View.VISIBLE);
			emptyTextView.setVisibility(View.GONE);
		}

		refreshCounts();

		updateStorageBar();

	}

	public void setCallbacks(AppListCallback cbs) {
		callbacks = cbs;
	}

	public void setSherlockActivity(AppCompatActivity act) {

		activity = act;
	}

	public void refreshStorage() {
		updateStorageBar();
	}
	/**
	 * Must run before any other method, since every view field is null until here. The header is
	 * added before setApps calls setAdapter, which ListView on older platform versions requires.
	 */
	public void bindViews() {

		searchEditText = (EditText) findViewById(R.id.installed_apps_search_edittext);
		clearSearchButton = (ImageButton) findViewById(R.id.installed_apps_clear_search_button);
		appListView = (ListView) findViewById(R.id.installed_app_list_view);
		emptyTextView = (TextView) findViewById(R.id.no_item_listed_textview);
		loadingBar = (ProgressBar) findViewById(R.id.loading_installed_progress_bar);
		backupButton = (Button) findViewById(R.id.backup_button);
		checkAllButton = (ImageButton) findViewById(R.id.installed_apps_check_all_button);
		refreshButton = (ImageButton) findViewById(R.id.installed_apps_refresh_button);
		storageBar = (StorageStatusBar) findViewById(R.id.internal_storage_colorbar);
		headerLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.layout_list_header, appListView, false);
		appListView.addHeaderView(headerLayout);
		appListView.setOnItemClickListener(this);
		appListView.setOnItemLongClickListener(this);
		backupButton.setOnClickListener(this);
		// Filters on every text change; changes before setApps are ignored.
		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				if (adapter != null) {
					adapter.filter(s.toString());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		clearSearchButton.setOnClickListener(this);
		checkAllButton.setOnClickListener(this);
		refreshButton.setOnClickListener(this);
	}

	public void refreshCounts() {
		if (adapter != null) {
			pushCounts();

		}
	}

	/**
	 * Hidden when the usage setting is off, when storage is not writable, or when reading the
	 * sizes throws. Otherwise the bar gets the raw byte counts and their formatted texts.
	 */
	public void updateStorageBar() {
		if (!SettingActivity.isShowStorageUsage(getContext()) ||
				!AppBackupUtils.isStorageWritable(getContext())) {
			storageBar.setVisibility(View.GONE);
			return;
		}

		try {
			long total = StorageUtils.getTotalBytes();
			long avail = StorageUtils.getAvailableBytes();

			String totalText = TransferUtils.formatFileSize(total);
			String availText = TransferUtils.formatFileSize(avail);

			storageBar.updateUsage(total, avail);
			storageBar.setSizeTexts(totalText, availText);
			storageBar.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			storageBar.setVisibility(View.GONE);
		}
	}


	/**
	 * The list and empty view stay hidden until setApps decides which one to show.
	 */
	public void showLoading() {
		loadingBar.setVisibility(View.VISIBLE);
		emptyTextView.setVisibility(View.GONE);
		appListView.setVisibility(View.GONE);
	}

	/**
	 * Created with no Looper argument, so it handles messages on the thread that built the layout;
	 * the worker thread posts here to reach the UI. Progress messages use arg1 for the kind, arg2
	 * for an index or count, and obj for a boxed Long size.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ON_PROGRESS_CHANGED:
				BackupDialog dialog;
				// Messages that arrive when there is no task or no dialog yet are dropped.
				if (backupTask != null
						&& (dialog = backupTask.getDialog()) != null) {

					switch (msg.arg1) {

					case WHAT_ADD_SIZE:

						dialog.addSize((Long) msg.obj);
						break;
					case WHAT_ITEM_COMPLETE:
						dialog.onItemBackedUp(msg.arg2);
						break;
					case WHAT_COMPLETE:
						// arg2 holds failedApps.size() as sent by onPostExecute.
						dialog.onFailed(msg.arg2);
						break;
					default:
						AppLog.logException("mHandler");
					}

				}
				break;

			// Same code that postSortOrder sends; the sort type comes from its Bundle.
			case 0x100001:

				if (adapter != null) {
					int sortType = msg.getData().getInt("sort_type");
					adapter.setSortMode(sortType);
					adapter.notifyDataSetChanged();
					// The choice is saved only when an adapter exists to apply it to.
					SettingActivity.setInstalledAppListSortType(getContext(), sortType);
				}

				break;

			default:

				break;
			}
			super.handleMessage(msg);
		}
	};

	ActionModeCallback actionModeCallback = new ActionModeCallback();

	/**
	 * onPreExecute validates and shows the dialog on the UI thread, doInBackground backs up each
	 * app on the executor, and onPostExecute or onCancelled finishes the dialog. The list it
	 * receives is the same list the item messages index into.
	 */
	private class BackupTask extends AsyncTask<Void, Void, Integer> {

		private Context context;
		/**
		 * Set once the worker starts; onCancelled marks the dialog done only then, so a cancel
		 * from onPreExecute, before any dialog exists, only enables the button.
		 */
		private boolean started = false;
		private List<AppInfo> pendingApps = null;
		private List<AppInfo> failedApps = null;
		private BackupDialog progressDialog = null;
		private int totalCount = 0;
		/**
		 * Picks what the progress dialog's dismiss listener shows next: the send chooser when
		 * true, otherwise the pending failure report.
		 */
		boolean showResultOnDismiss = false;

		public BackupTask(Context ctx, List<AppInfo> apps) {
			progressDialog = null;
			context = ctx;
			pendingApps = apps;

			// Publishes the newest task to the outer class, so the handler shows progress in its
			// dialog. Starting another backup replaces the reference.
			backupTask = this;

		}

		/**
		 * Called from the progress dialog's dismiss listener, after the report has been queued,
		 * and then tells the callbacks the backup is over.
		 */
		private void releaseTask() {
			// A cancelled worker may still be in its loop over both lists; they are then left to it.
			if (getStatus() == Status.FINISHED) {
				pendingApps.clear();
				failedApps.clear();
				pendingApps = null;
				failedApps = null;
			}
			if (callbacks != null)
				callbacks.onBackupFinished();
		}

		/**
		 * Each failure adds one line, for example three failures give three lines of the form "*
		 * label<br/>". The last argument is true only when every pending app failed, for example 3
		 * of 3.
		 */
		private void showFailureReport() {
			int failureCount = failedApps.size();

			if (failureCount > 0) {
				StringBuilder sb = new StringBuilder();

				for (AppInfo app : failedApps) {
					sb.append("* ");
					sb.append(app.getLabel());
					sb.append("<br/>\n");
				}

				String backupPath = SettingActivity.getBackupPath(context);
				// Only the first failed app's size is compared with free space. If free space is
				// known (not -1) and below it, a no-space reason naming the volume's mount point
				// comes before the list; an unknown volume falls back to the raw path.
				long appSize = failedApps.get(0).getSize();
				long avail = StorageUtils.getAvailableBytesAt(backupPath);
				String failedAppList = sb.toString();
				// Stays empty when free space is unknown or enough, so the message then holds only
				// the failed-app list.
				String reason = "";
				if (avail != -1 && avail < appSize) {
					List<StorageVolume> volumes = VolumeManagerFactory.getInstance(getContext()).getVolumes();
					StorageVolume volume = StorageUtils.findVolume(volumes, backupPath);
					String mountPoint = volume != null ? volume.getMountPoint() : backupPath;

					reason += context.getString(R.string.backup_failed_no_space, mountPoint, context.getString(R.string.file_manager_link));

					reason += "<br/><br/>";
				}

				reason += failedAppList;

				// Only builds the dialog into pendingDialog; it appears when the progress dialog
				// is dismissed.
				showBackupFailure(context.getString(
						R.string.backup_failed), reason, ApkUtils.logger.flush(), totalCount,
						failureCount, failedAppList, pendingApps.size() == failedApps.size());
			}
		}

		/**
		 * 显示确认对话框
		 */
		private void confirmCancel() {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					getContext());
			builder.setTitle(R.string.cancel_confirm_title);
			builder.setMessage(R.string.cancel_confirm_msg);
			builder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// This task is interrupted, and onCancelled is then called at once so
							// the dialog is marked done and the button re-enabled without waiting
							// for the worker loop.
							BackupTask.this.cancel(true);
							BackupTask.this.onCancelled();
						}
					});
			builder.setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			builder.show();
		}

		/**
		 * 显示备份对话框
		 */
		private void showBackupDialog() {
			// Two dismiss paths: BackupDialog's own DismissListener is a close request that
			// dismisses when finished and otherwise asks to cancel; the platform OnDismissListener
			// runs after a real dismissal to show the next dialog, enable the button and release
			// the task.
			progressDialog = new BackupDialog(context);

			progressDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {

							if (showResultOnDismiss) {
								showSendChooser();
							} else {
								showPendingDialog();
							}

							backupButton.setEnabled(true);
							releaseTask();
						}
					});

			progressDialog.setDismissListener(new DismissListener() {
				@Override
				public void onDismiss() {

					if (progressDialog.isFinished()) {
						progressDialog.dismiss();
					} else {
						confirmCancel();
					}

				}
			});

			// Not cancelable, so Back cannot dismiss it directly; the key listener routes Back
			// release through the same finished or confirm-cancel choice.
			progressDialog.setCancelable(false);
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {

					if (keyCode == KeyEvent.KEYCODE_BACK
							&& event.getAction() == KeyEvent.ACTION_UP) {

						if (!progressDialog.isFinished()) {
							confirmCancel();
						} else {
							progressDialog.dismiss();
						}

						return true;
					}

					return false;
				}
			});

			progressDialog.show();

			progressDialog.setItems(pendingApps);

		}

		/**
		 * May run both from confirmCancel and later from the AsyncTask framework, so each step
		 * here is run for the same task more than once.
		 */
		@Override
		protected void onCancelled() {
			showResultOnDismiss = false;
			if (started) {
				if (progressDialog == null) {

					AppLog.logInfo("mDialog==null");

				} else {

					progressDialog.onAllDone();
				}

			}

			backupButton.setEnabled(true);

			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {

			// An empty list shows a toast and cancels. When cancelled here, progressDialog stays
			// null, so doInBackground skips its loop and failedApps stays null.
			totalCount = pendingApps.size();

			if (totalCount == 0) {

				AppBackupUtils.showNoItemSelectedToast(context);
				cancel(false);
				return;

			}

			// Creates the backup directory before the free-space check, which queries that path.
			ensureBackupDir();

			if (isStorageInsufficient()) {
				cancel(false);
				return;
			}
			// Created only after every check passes; onPostExecute and showFailureReport read it.
			failedApps = new ArrayList<AppInfo>();
			ApkUtils.logger.start();

			showBackupDialog();
		}

		/**
		 * Returns false when free space is unknown (-1). Null entries add nothing. Example: apps
		 * of 30 MB and 40 MB need 70 MB; with 50 MB free the dialog shows both figures and true is
		 * returned.
		 */
		private boolean isStorageInsufficient() {
			String backupPath = SettingActivity.getBackupPath(context);
			long avail = StorageUtils.getAvailableBytesAt(backupPath);

			if (avail == -1)
				return false;

			long totalSize = 0;

			for (AppInfo app : pendingApps) {
				if (app != null)
					totalSize += app.getSize();
			}

			if (totalSize > avail) {

				showMemoryFullDialog(TransferUtils.formatFileSize(avail),
						TransferUtils.formatFileSize(totalSize));

				return true;
			}

			return false;
		}

		/**
		 * Runs on the executor thread, so it reaches the UI only through handler messages. Each
		 * app is backed up into the stored backup path with the stored overwrite and version-limit
		 * settings; a successful app is marked selected, and a failed one is added to failedApps.
		 */
		@Override
		protected Integer doInBackground(Void... params) {
			started = true;
			AppLog.logInfo("doInBackground");
			int successfulCount = 0;

			if (progressDialog != null) {
				SizeListener sizeListener = new SizeListener() {
					@Override
					public void onSizeReported(long size) {

						// A cancelled task's dialog is done, and a later backup's dialog is not its own.
						if (!isCancelled())
							handler.obtainMessage(MSG_ON_PROGRESS_CHANGED,
									WHAT_ADD_SIZE, 0, size).sendToTarget();

					}
				};

				if (pendingApps == null)
					return successfulCount;
				for (int i = 0; i < pendingApps.size(); i++) {
					if (isCancelled())
						break;

					AppInfo app = pendingApps.get(i);

					if (isCancelled())
						return -1;

					if (ApkUtils.backupAppLimited(context, app, SettingActivity.getBackupPath(context),
							SettingActivity.shouldOverrideOldVersion(context), SettingActivity.getMaxVersionsToKeep(context),
							IconCache.getDefaultIcon(context), sizeListener)) {

						app.setSelected(true);

					} else {
						failedApps.add(app);
					}
					// Posts one message per finished item, success or failure, with its index,
					// unless the task was cancelled meanwhile.
					if (!isCancelled())
						handler.obtainMessage(MSG_ON_PROGRESS_CHANGED,
								WHAT_ITEM_COMPLETE, i, null).sendToTarget();
				}

				// Counts every pending app, not only the successful ones. A cancel seen after
				// the first check returns -1 instead.
				successfulCount = pendingApps.size();
			}

			return successfulCount;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			if (isCancelled()) {
				onCancelled();
				return;
			}
			super.onProgressUpdate(values);
		}


		/**
		 * mkdirs also creates any missing parent directories.
		 */
		private void ensureBackupDir() {

			String backupPath = SettingActivity
					.getBackupPath(getContext());
			File dir = new File(backupPath);

			if (!dir.exists()) {
				dir.mkdirs();
			}
		}

		/**
		 * Runs on the UI thread only when the task was not cancelled. The completion message is
		 * queued behind the item messages the worker already sent, so the dialog sees every item
		 * before the final count. The adapter is refreshed because successful apps were marked
		 * selected.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			AppLog.logInfo("onpost");

			handler.obtainMessage(MSG_ON_PROGRESS_CHANGED, WHAT_COMPLETE,
					failedApps.size(), null).sendToTarget();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			showFailureReport();

			backupButton.setEnabled(true);

		}

		/**
		 * Null until onPreExecute shows the dialog, and stays null when a check there cancelled
		 * the task.
		 */
		public BackupDialog getDialog() {
			return progressDialog;
		}
		
		/**
		 * Casts the context to Activity to get its inflater, so the layout must live in an
		 * Activity. Both links catch the exception thrown when no activity can handle the intent,
		 * and print it.
		 */
		private void showMemoryFullDialog(String freeMemory, String memoryNeed) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			
			View view = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.dialog_memory_full, null);
			TextView tipsTextView = (TextView) view.findViewById(R.id.tips);
			TextView settingsLink = (TextView) view.findViewById(R.id.link_1);
			TextView cleanerLink = (TextView) view.findViewById(R.id.link_2);
			
			tipsTextView.setText(getContext().getResources().getString(R.string.your_memory_is_full, freeMemory, memoryNeed));
			settingsLink.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent;
					try {
						intent = new Intent(android.provider.Settings.ACTION_MEMORY_CARD_SETTINGS);
						getContext().startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			cleanerLink.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent;
					try {
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=mobi.infolife.cache&referrer=utm_source%3Dinfolife%26utm_medium%3Dappbackup%26utm_campaign%3Dstorage"));
						getContext().startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			builder.setView(view);
			builder.setTitle(R.string.insufficient_storage_available);
			builder.setNeutralButton(R.string.ok, null);
			builder.show();
		}
	}

	/**
	 * Both menu items are always shown in the bar; onPrepareActionMode retitles it with the
	 * current selected count.
	 */
	private final class ActionModeCallback implements ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			menu.add(0, MENU_ITEM_ID_DELETE, 0, R.string.menu_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0, MENU_ITEM_ID_SEND, 1, R.string.send_multi_title).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			String selectedStr = getContext().getString(R.string.selected,
					adapter.countSelected());

			mode.setTitle(selectedStr);

			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			actionMode = null;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// The bar closes before acting, but the selection remains, so uninstall and send still
			// read it.
			finishActionMode();

			switch (item.getItemId()) {

			case MENU_ITEM_ID_DELETE:
				showUninstallConfirm();
				break;

			case MENU_ITEM_ID_SEND:
				showSendChooser();

				break;

			}

			return true;
		}
	};

	/**
	 * Counts are reported again because both the total and the selected count may change.
	 */
	public void removePackage(String pkgName) {
		if (adapter != null) {
			adapter.removeByPackage(pkgName);
			refreshCounts();
		}
	}

	/**
	 * Calls the callbacks without a null check, so setCallbacks must have been called first.
	 */
	void reportSelectionCount(int selected, int total) {

		callbacks.onSelectionCountChanged(0, selected, total);

	}

	public void applyFilter(String filterString) {
		if (adapter != null)
			adapter.filter(filterString);

	}

	public void refreshList() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Re-applying the current sort mode places the added item in sort order.
	 */
	public void updateApp(AppInfo info) {
		if (adapter != null) {
			adapter.addItem(info);
			adapter.setSortMode(adapter.getSortMode());

			refreshCounts();

		}
	}

	/**
	 * Takes an adapter index, already shifted past the header by onItemClick. The warning appears
	 * only when a protected app becomes selected, not when it is deselected.
	 */
	private void toggleSelection(int position) {
		if (adapter != null) {
			adapter.toggleItem(position);
			AppInfo app = (AppInfo) adapter.getItem(position);
			if (app.isSelected() && app.isProtected())
				showProtectedWarning();
			syncCheckAllState();
			pushCounts();
			updateActionMode();
		}

	}

	/**
	 * Calls refreshUninstalledEntry for every adapter item; no BackupTask is started here.
	 */
	public void backupAll() {
		if (adapter != null) {

			for (int i = 0; i < adapter.getCount(); i++) {
				AppInfo app = (AppInfo) adapter.getItem(i);

				ApkUtils.refreshUninstalledEntry(getContext(), app, IconCache.getDefaultIcon(getContext()));
			}
		}
	}

	/**
	 * Ignored before bindViews or with a null view. The old content is removed first, so the
	 * header holds one view at a time, sliding in from the left.
	 */
	public void setHeaderView(View headerView) {

		if (appListView != null && headerView != null && headerLayout != null) {
			headerLayout.removeAllViews();

			Animation animation = AnimationUtils.loadAnimation(getContext(),
					android.R.anim.slide_in_left);

			headerLayout.addView(headerView);

			headerLayout.startAnimation(animation);
		}
	}

	/**
	 * Builds one file URI per app from its file path and shares them all with the wildcard MIME
	 * type; an empty list shows the no-selection toast instead.
	 */
	private void shareFiles(List<AppInfo> apps) {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (int i = 0, n = apps.size(); i < n; i++) {
			AppInfo app = apps.get(i);
			Uri uri = Uri.parse("file://" + app.getFilePath());
			uris.add(uri);
		}

		if (uris.size() > 0)
			AppBackupUtils.shareMultiple(getContext(), null, getContext()
					.getString(R.string.send_multi_title), getContext()
					.getString(R.string.attached), uris, "*/*");
		else
			AppBackupUtils.showNoItemSelectedToast(getContext());
	}

	/**
	 * The scanner screen receives the file paths in the "files" extra; an empty list shows the
	 * no-selection toast instead.
	 */
	private void transferWithScanner(List<AppInfo> apps) {

		ArrayList<String> filesToSend = new ArrayList<String>();
		for (int i = 0; i < apps.size(); i++) {
			filesToSend.add(apps.get(i).getFilePath());
		}
		if (filesToSend.size() > 0) {

			Intent intent = new Intent(getContext(), ScanActivity.class);
			intent.putStringArrayListExtra("files", filesToSend);
			getContext().startActivity(intent);

		}

		else
			AppBackupUtils.showNoItemSelectedToast(getContext());
	}

	/**
	 * The report offers a refresh through the callbacks and a button that sends debug info, for
	 * example a subject starting "backup failed (2/5)" followed by the failed list and the log
	 * file name. The dialog is created but left in pendingDialog.
	 */
	public void showBackupFailure(String title, String message,
			final String logFileName, final int totalCount,
			final int failureCount, final String failedList, boolean hasError) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(title);
		builder.setMessage(Html.fromHtml(message));

		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton(R.string.menu_refresh,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						if (callbacks != null) {
							callbacks.onRefreshRequested();

						}

					}
				});
		builder.setNeutralButton(R.string.submit_error_info,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String subject = "backup failed" + " ("
								+ failureCount + "/" + totalCount + ")" + "\n"
								+ failedList + "\n" + logFileName + "\n";

						AppBackupUtils.confirmSendDebugInfo(getContext(),
								subject);

					}
				});

		pendingDialog = builder.create();
	}

	/**
	 * Posting to the handler defers the sort until after the choice dialog's click handling
	 * returns.
	 */
	public void postSortOrder(int sortType) {

		Message msg = handler.obtainMessage(0x100001);
		Bundle data = new Bundle();
		data.putInt("sort_type", sortType);
		msg.setData(data);
		msg.sendToTarget();
	}
	private boolean isBackupAllowed(){
		return true;
		
	}
	/**
	 * Ids of the contextual bar's menu items, matched in onActionItemClicked.
	 */
	private static final int MENU_ITEM_ID_DELETE = 0x100001;
	private static final int MENU_ITEM_ID_SEND = 0x100002;


	/**
	 * Progress kinds carried in arg1 of MSG_ON_PROGRESS_CHANGED messages, which carry that value
	 * in their what field.
	 */
	private static final int WHAT_ADD_SIZE = 0x000001;
	private static final int WHAT_ITEM_COMPLETE = 0x000000;
	private static final int WHAT_COMPLETE = 0x000002;
	private static final int MSG_ON_PROGRESS_CHANGED = 0x100002;
}

/*
 * Shows a list of archived APK files held in an InstalledAppAdapter and lets the user select items
 * by tapping. The selection can be restored through the AppListCallback, deleted in a background
 * DeleteTask, or sent through a scanner screen or a share intent. bindViews runs from
 * onFinishInflate and must come before setApks, which builds the adapter; several methods skip
 * their work while apkAdapter is null. Each selection change goes into updateSelectionCount, which
 * reports counts to the callbacks, and into updateActionMode, which starts, refreshes or finishes
 * the contextual action bar. A sort choice travels as a Handler message that re-sorts the adapter
 * and saves the choice.
 */
package mobi.renrodor.appbackup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mobi.renrodor.common.app.AppInfo;
import mobi.renrodor.common.app.ApkUtils;
import mobi.elrora.appbackuppro.R;
import mobi.elrora.wifitransfer.ScanActivity;
import mobi.elrora.wifitransfer.TransferUtils;
import storage.volume.StorageUtils;

/**
 * The layout is its own click, item-click and long-click listener; bindViews registers it on the
 * buttons and on the list.
 */
public class ArchivedLayout extends LinearLayout implements
		AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener,
		View.OnClickListener {

	/**
	 * Contextual action bar shown while at least one item is selected; its title carries the
	 * selected count, and each of its two actions closes the bar before it runs.
	 */
	private final class ActionModeCallback implements ActionMode.Callback {

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Only the bar is finished here, and the adapter's selection is left as it was, so the
			// delete and send paths below still read the checked items.
			finishActionMode();

			switch (item.getItemId()) {
			case MENU_ID_ACTION_DELETE:
				confirmDeleteSelected();
				break;

			case MENU_ID_ACTION_SEND:
				showSendChooser();
				break;
			}
			return true;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			menu.add(0, MENU_ID_ACTION_DELETE, 0, R.string.menu_delete)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0, MENU_ID_ACTION_SEND, 1, R.string.send_multi_title)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Also clears the field when the bar is closed by the system, so the next selection
			// change makes updateActionMode start a new bar rather than invalidate a finished one.
			actionMode = null;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Runs again on each invalidate from updateActionMode, so the title follows every
			// toggle; for example, three checked items format the selected string with 3.
			mode.setTitle(getContext().getString(R.string.selected,
					apkAdapter.countSelected()));
			return true;
		}
	}

	/**
	 * Deletes the given APK files off the main thread while a horizontal progress dialog advances
	 * one step per file. Afterwards it removes the deleted items from the adapter and reports
	 * success only if every file was deleted.
	 */
	class DeleteTask extends AsyncTask<Void, Void, Void> {

		private List<AppInfo> selectedApks = null;
		private ProgressDialog progressDialog = null;
		/**
		 * Filled in doInBackground and read in onPostExecute; it stays null when deletion was
		 * skipped, and that suppresses the result toast.
		 */
		private List<AppInfo> deletedApks = null;

		public DeleteTask(List<AppInfo> selectedApks) {
			this.selectedApks = selectedApks;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// progressDialog is set only in the non-empty branch of onPreExecute, so an empty
			// selection or a missing adapter skips all deletion here.
			if (selectedApks != null && progressDialog != null) {
				deletedApks = new ArrayList<AppInfo>();
				for (AppInfo info : selectedApks) {
					// Only files whose deletion returns true are collected, but a failure still
					// advances the progress bar, so the bar reaches its max once every file has
					// been attempted.
					if (ApkUtils.deleteApkFile(getContext(), info,
							IconCache.getDefaultIcon(getContext()))) {
						deletedApks.add(info);
					}
					publishProgress();
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			if (progressDialog != null) {
				progressDialog.incrementProgressBy(1);
			}
		}

		@Override
		protected void onCancelled() {
			// A cancel from the progress dialog arrives here instead of onPostExecute, so the
			// callbacks get the cancel notice and a refresh.
			if (callbacks != null) {
				callbacks.onTaskCancelled();
				callbacks.onRefresh();
			}
		}

		@Override
		protected void onPreExecute() {
			// With no adapter there is nothing to update afterwards, so the task cancels before it
			// shows anything.
			if (apkAdapter == null) {
				cancel(false);
				return;
			}
			if (selectedApks.size() == 0) {
				Toast.makeText(getContext(), R.string.no_item_selected,
						Toast.LENGTH_SHORT).show();
				this.cancel(false);
			} else {
				progressDialog = new ProgressDialog(getContext());
				// Because the dialog is cancellable, the back key stops the task through the
				// listener below; cancel(true) also interrupts the worker thread.
				progressDialog.setCancelable(true);
				// One step per selected file: with 4 selected files the max is 4, and each
				// publishProgress adds 1.
				progressDialog.setMax(selectedApks.size());
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.show();

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						DeleteTask.this.cancel(true);
					}
				});
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			// The adapter is trimmed and the selection count re-reported before onRefresh is
			// called.
			removeDeletedApks();
			if (callbacks != null) {
				callbacks.onRefresh();
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (deletedApks != null && selectedApks != null) {
				// Compares counts: deleting 3 of 5 selected files shows delete_failed, while
				// deleting all 5 shows delete_succeed.
				if (deletedApks.size() != selectedApks.size()) {
					Toast.makeText(getContext(), R.string.delete_failed,
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getContext(), R.string.delete_succeed,
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		/**
		 * Removes each deleted item from the adapter, then re-reports the selection count, because
		 * the removed items were selected ones.
		 */
		private void removeDeletedApks() {
			if (deletedApks != null && apkAdapter != null) {
				for (int i = 0; i < deletedApks.size(); i++) {
					apkAdapter.removeItem(deletedApks.get(i));
				}
				refreshSelectionState();
			}
		}

	}

	/**
	 * Menu item ids for the action bar; onActionItemClicked dispatches on them.
	 */
	private static final int MENU_ID_ACTION_DELETE = 0x100001;

	private static final int MENU_ID_ACTION_SEND = 0x100002;

	ActionMode actionMode;

	/**
	 * Handler used to process messages in main thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only the sort message is handled. sort_type is the index chosen in showSortDialog;
			// it is applied, redrawn and saved, so the next dialog and the next setApks start from
			// it.
			switch (msg.what) {
			case 1048577:
				if (apkAdapter != null) {
					int sortType = msg.getData().getInt("sort_type");
					apkAdapter.setSortMode(sortType);
					apkAdapter.notifyDataSetChanged();
					SettingActivity.setArchivedAppListSortType(getContext(), sortType);
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	ProgressBar progressBar;
	ListView listView;
	StorageStatusBar storageStatusBar;
	/**
	 * Must be set through setSherlockActivity before any selection change, since updateActionMode
	 * calls it without a null check.
	 */
	AppCompatActivity activity;
	/**
	 * Null until setApks runs, and null again after a confirmed refresh; each setApks call
	 * replaces it with a new adapter.
	 */
	InstalledAppAdapter apkAdapter;
	TextView emptyText;
	TextView scannerPrompt;
	Button restoreButton;
	ImageButton checkAllButton;
	ImageButton refreshButton;
	AppListCallback callbacks;
	/**
	 * Header row at list position 0; setHeaderView swaps its content.
	 */
	LinearLayout headerLayout;

	EditText searchEdit;
	ImageButton clearSearchButton;
	ActionModeCallback actionModeCallback = new ActionModeCallback();

	public ArchivedLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Return selected APKs' info.
	 */
	private List<AppInfo> getSelectedAppList() {
		// Returns an empty list, not null, when there is no adapter yet.
		ArrayList<AppInfo> selectedApks = new ArrayList<AppInfo>();

		if (apkAdapter != null) {
			final int count = apkAdapter.getCount();
			AppInfo item;
			for (int i = 0; i < count; i++) {
				item = (AppInfo) apkAdapter.getItem(i);
				if (item.isSelected()) {
					selectedApks.add(item);
				}
			}
		}
		return selectedApks;

	}

	/**
	 * Does nothing when no bar is open. Nulling the field here means later checks see no bar,
	 * whenever onDestroyActionMode runs.
	 */
	private void finishActionMode() {
		if (actionMode != null) {
			actionMode.finish();
			actionMode = null;
		}
	}

	/**
	 * Checks for writable storage and a non-empty selection before asking. The selection is read
	 * again when Yes is tapped, so the task deletes whatever is selected at that moment.
	 */
	private void confirmDeleteSelected() {
		Context context = getContext();
		if (!AppBackupUtils.isStorageWritable(context)) {
			AppBackupUtils.showSdCardNotMountedToast(context);
			return;
		}

		if (hasNoSelection()) {
			return;
		}

		new AlertDialog.Builder(context)
				.setTitle(R.string.delete_confirm_title)
				.setMessage(R.string.delete_multi_apps_confirm_msg)
				.setPositiveButton(context.getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								new DeleteTask(getSelectedApkList())
										.executeOnExecutor(MyApplication
												.getExecutor());
							}
						})
				.setNegativeButton(context.getString(R.string.no),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();

	}

	/**
	 * Shows the no-item toast itself, so callers only need to return when it gives true.
	 */
	private boolean hasNoSelection() {
		List<AppInfo> selectedApks = getSelectedAppList();

		if (selectedApks == null || selectedApks.size() == 0) {
			AppBackupUtils.showNoItemSelectedToast(getContext());
			return true;
		}
		return false;
	}

	/**
	 * Index 0 of send_way opens the scanner screen and index 1 opens a share chooser; any other
	 * index does nothing.
	 */
	private void showSendChooser() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setItems(R.array.send_way,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							sendViaScanner();
							break;
						case 1:
							shareSelectedFiles();
							break;
						default:
							break;
						}
					}
				});

		builder.show();
	}

	/**
	 * Passes the selected file paths to ScanActivity under the files extra.
	 */
	private void sendViaScanner() {
		if (!AppBackupUtils.isStorageWritable(getContext())) {
			AppBackupUtils.showSdCardNotMountedToast(getContext());
			return;
		}

		if (hasNoSelection()) {
			return;
		}

		if (apkAdapter != null) {
			ArrayList<String> selectedFiles = new ArrayList<String>();
			final int count = apkAdapter.getCount();
			AppInfo item;
			for (int i = 0; i < count; i++) {
				item = (AppInfo) apkAdapter.getItem(i);
				if (item.isSelected()) {
					selectedFiles.add(item.getFilePath());
				}
			}

			if (selectedFiles.size() > 0) {
				Intent intent = new Intent(getContext(), ScanActivity.class);
				intent.putStringArrayListExtra("files", selectedFiles);
				getContext().startActivity(intent);
			} else {
				AppBackupUtils.showNoItemSelectedToast(getContext());
			}
		}
	}

	private void shareSelectedFiles() {
		if (!AppBackupUtils.isStorageWritable(getContext())) {
			AppBackupUtils.showSdCardNotMountedToast(getContext());
			return;
		}

		if (hasNoSelection()) {
			return;
		}

		if (apkAdapter != null) {
			ArrayList<Uri> uris = new ArrayList<Uri>();
			final int count = apkAdapter.getCount();
			AppInfo item;
			for (int i = 0; i < count; i++) {
				item = (AppInfo) apkAdapter.getItem(i);
				if (item.isSelected()) {
					uris.add(Uri.parse("file://" + item.getFilePath()));
				}
			}

			if (uris.size() > 0) {
				AppBackupUtils.shareMultiple(getContext(), null, getContext()
						.getString(R.string.send_multi_title), getContext()
						.getString(R.string.attached), uris, "*/*");
			} else {
				AppBackupUtils.showNoItemSelectedToast(getContext());
			}
		}
	}

	private void openApkScanner() {
		Intent intent = new Intent(getContext(), ApkScannerActivity.class);
		getContext().startActivity(intent);
	}

	/**
	 * Starts the bar on the first selection, refreshes its title on later changes and closes it
	 * when the count drops to zero; apkAdapter and activity must both be non-null here.
	 */
	private void updateActionMode() {
		if (apkAdapter.countSelected() > 0) {
			if (actionMode == null) {
				actionMode = activity.startSupportActionMode(actionModeCallback);
			} else {
				actionMode.invalidate();
			}
		} else {
			finishActionMode();
		}
	}

	private void updateCheckAllButton() {
		if (apkAdapter != null) {
			// toggleAll flips the whole selection and returns a state code for the icon: 2 shows
			// all checked, 0 shows none, and any other value shows partly checked.
			final int state = apkAdapter.toggleAll();
			if (state == 2) {
				checkAllButton.setImageResource(R.drawable.check_box_all);
			} else if (state == 0) {
				checkAllButton.setImageResource(R.drawable.check_box_no);
			} else {
				checkAllButton.setImageResource(R.drawable.check_box_part);
			}
			updateSelectionCount();
			updateActionMode();
		}
	}

	private void updateCheckAllState() {
		if (apkAdapter != null) {
			// Sets the view's selected flag rather than its image, so this is separate from the
			// icon chosen in updateCheckAllButton.
			if (apkAdapter.allSelected()) {
				checkAllButton.setSelected(true);
			} else {
				checkAllButton.setSelected(false);
			}
		}
	}

	/**
	 * Report the amount of checked items to the callbacks.
	 */
	public boolean updateSelectionCount() {
		if (apkAdapter != null) {
			// reportSelectionCount calls callbacks without a null check, so callbacks must be set
			// before an adapter exists.
			reportSelectionCount(apkAdapter.countSelected(), apkAdapter.getCount());
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Return selected APKs' info.
	 */
	public List<AppInfo> getSelectedApkList() {
		// Reads apkAdapter without a null check, so setApks must have run first.
		final int count = apkAdapter.getCount();
		List<AppInfo> selectedList = new ArrayList<AppInfo>();
		AppInfo info;
		for (int i = 0; i < count; i++) {
			info = (AppInfo) apkAdapter.getItem(i);
			if (info.isSelected()) {
				selectedList.add(info);
			}
		}
		return selectedList;
	}

	public void showSortDialog() {
		if (apkAdapter == null) {
			return;
		}
		// Preselects the saved sort index; the choice goes through sendSortMessage, where the
		// handler applies and saves it.
		final int sortType = SettingActivity.getArchivedAppListSortType(getContext());
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setSingleChoiceItems(R.array.sort_list, sortType,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendSortMessage(which);
						dialog.dismiss();
					}
				});
		builder.show();
	}

	@Override
	public void onClick(View v) {
		// Any click closes the action bar before it is handled.
		finishActionMode();
		// The clear button works in two steps: with text present it empties the field, which
		// refilters through the TextWatcher; with the field already empty it hides the search bar.
		if (v == clearSearchButton) {
			String keyword = searchEdit.getText().toString();
			if (keyword == null || keyword.equals("")) {
				LinearLayout searchBar = (LinearLayout) findViewById(R.id.archived_apps_search_bar_layout);
				if (searchBar != null) {
					searchBar.setVisibility(View.GONE);
				}
			} else {
				searchEdit.setText("");
			}
		} else if (v == restoreButton) {
			restoreSelected();
		} else if (v == checkAllButton) {
			updateCheckAllButton();
		} else if (v == refreshButton) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(R.string.menu_refresh);
			builder.setMessage(R.string.refresh_confirm);
			builder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							ApkUtils.clearCache(getContext(), false,
									IconCache.getDefaultIcon(getContext()));
							if (callbacks != null) {
								// The adapter is dropped only when callbacks exist to reload the
								// list through reloadAllLists.
								apkAdapter = null;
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

	@Override
	protected void onFinishInflate() {
		// The child views exist once inflation has finished, so they are looked up here; setApks
		// and showLoading rely on the fields that bindViews sets.
		bindViews();
		super.onFinishInflate();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The header view added in bindViews takes list position 0, so item positions shift down
		// by one. A tap on the header itself selects nothing.
		if (position > 0) {
			toggleItemSelection(position - 1);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Position 0 is the header row, which has no menu.
		if (position == 0) {
			return true;
		}
		position--;

		// Always returns true so the long press is consumed; the dialog lists item actions, and
		// ItemMenuListener handles them by index.
		if (apkAdapter != null) {
			AppInfo apkInfo = (AppInfo) apkAdapter.getItem(position);
			Context context = getContext();
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setIcon(apkInfo.getIcon());
			builder.setTitle(apkInfo.getLabel());
			builder.setItems(R.array.restore_long_click_list,
					new ItemMenuListener(this, context, apkInfo));
			builder.show();
		}
		return true;
	}

	public void setApks(List<AppInfo> apks) {
		// Builds a new adapter on every call and applies the saved sort mode; apks must be
		// non-null, since its size is read below.
		apkAdapter = new InstalledAppAdapter(getContext(), apks);
		apkAdapter.setSortMode(SettingActivity.getArchivedAppListSortType(getContext()));
		listView.setAdapter(apkAdapter);
		progressBar.setVisibility(View.GONE);

		// An empty list hides the list view and shows the empty text and the scanner prompt
		// instead.
		if (apks.size() == 0) {
			listView.setVisibility(View.GONE);
			emptyText.setVisibility(View.VISIBLE);
			scannerPrompt.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			emptyText.setVisibility(View.GONE);
			scannerPrompt.setVisibility(View.GONE);
		}
		refreshSelectionState();
		updateStorageBar();
	}

	public void setCallbacks(AppListCallback callbacks) {
		this.callbacks = callbacks;
	}

	public void setSherlockActivity(AppCompatActivity activity) {
		this.activity = activity;
	}

	public void filterApks(String key) {
		if (apkAdapter != null) {
			apkAdapter.filter(key);
		}
	}

	public void bindViews() {
		// Find search layout
		LinearLayout searchBarLayout = (LinearLayout) findViewById(R.id.archived_apps_search_bar_layout);

		// Find search input widgets
		searchEdit = (EditText) findViewById(R.id.archived_apps_search_edittext);
		clearSearchButton = (ImageButton) findViewById(R.id.archived_apps_clear_search_button);

		listView = (ListView) findViewById(R.id.archived_app_list_view);
		emptyText = (TextView) findViewById(R.id.no_item_listed_textview);
		scannerPrompt = (TextView) findViewById(R.id.start_apk_scanner_textview);

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The list footer and the empty-state prompt both open the APK scanner screen.
		View footerView = inflater.inflate(R.layout.apk_list_footer, null);
		footerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openApkScanner();
			}
		});
		listView.addFooterView(footerView);
		scannerPrompt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openApkScanner();
			}

		});
		progressBar = (ProgressBar) findViewById(R.id.loading_archived_progress_bar);
		restoreButton = (Button) findViewById(R.id.restore_button);
		checkAllButton = (ImageButton) findViewById(R.id.archived_apps_check_all_button);
		refreshButton = (ImageButton) findViewById(R.id.archived_apps_refresh_button);
		storageStatusBar = (StorageStatusBar) findViewById(R.id.external_storage_colorbar);
		TextView archivedPathTextView = (TextView) findViewById(R.id.backup_path_text_view);
		// Inflated against listView with attachToRoot set to false, so it gets the list's layout
		// params without being added as a child; addHeaderView puts it at position 0.
		headerLayout = (LinearLayout) LayoutInflater.from(getContext())
				.inflate(R.layout.layout_list_header, listView, false);
		listView.addHeaderView(headerLayout);

		restoreButton.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		// Each keystroke refilters the adapter, and clearing the field filters with an empty
		// string.
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (apkAdapter != null) {
					apkAdapter.filter(s.toString());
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

	public void refreshSelectionState() {
		if (apkAdapter != null) {
			updateSelectionCount();
		}
	}

	/**
	 * Shows the bar only when the setting is on and storage is writable; any exception while
	 * reading sizes for the backup path hides the bar instead of propagating.
	 */
	public void updateStorageBar() {
		if (SettingActivity.isShowStorageUsage(getContext())
				&& AppBackupUtils.isStorageWritable(getContext())) {
			long total = 0;
			long available = 0;
			try {
				String path = SettingActivity.getBackupPath(getContext());
				total = StorageUtils.getTotalBytes(path);
				available = StorageUtils.getAvailableBytes(path);
				String totalStr = TransferUtils.formatFileSize(total);
				String availableStr = TransferUtils.formatFileSize(available);
				storageStatusBar.updateUsage(total, available);
				storageStatusBar.setSizeTexts(totalStr, availableStr);
				storageStatusBar.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				storageStatusBar.setVisibility(View.GONE);
			}
		} else {
			storageStatusBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Show the loading progress bar while apk files are loaded.
	 */
	public void showLoading() {
		progressBar.setVisibility(View.VISIBLE);
		emptyText.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		scannerPrompt.setVisibility(View.GONE);
	}

	/**
	 * Formats archive_info with the file path, version name and formatted size; ItemMenuListener
	 * calls this for its info entry.
	 */
	void showAppInfo(Context context, AppInfo info) {
		String archivedInfo = context.getString(R.string.archive_info,
				info.getFilePath(), info.getVersionName(), info.getFormattedSize());
		new AlertDialog.Builder(context).setTitle(info.getLabel())
				.setMessage(archivedInfo)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
	}

	/**
	 * position is an adapter index already shifted past the header; each toggle then updates the
	 * check-all state, the reported counts and the action bar.
	 */
	private void toggleItemSelection(int position) {
		if (apkAdapter != null) {
			apkAdapter.toggleItem(position);
			updateCheckAllState();
			updateSelectionCount();
			updateActionMode();
		}
	}

	/**
	 * Hands the selected items to the callbacks, which carry out the restore; with no callbacks
	 * set, a non-empty selection leads to nothing.
	 */
	public void restoreSelected() {
		if (!AppBackupUtils.isStorageWritable(getContext())) {
			AppBackupUtils.showSdCardNotMountedToast(getContext());
			return;
		}

		if (apkAdapter != null) {
			List<AppInfo> selectedApks = new ArrayList<AppInfo>();
			final int count = apkAdapter.getCount();
			AppInfo item;
			for (int i = 0; i < count; i++) {
				item = (AppInfo) apkAdapter.getItem(i);
				if (item.isSelected()) {
					selectedApks.add(item);
				}
			}

			if (selectedApks.size() > 0) {
				if (callbacks != null) {
					callbacks.onRestoreRequested(selectedApks);
				}
			} else {
				AppBackupUtils.showNoItemSelectedToast(getContext());
			}
		}
	}

	public void refreshStorage() {
		updateStorageBar();
	}

	/**
	 * Replaces the header content and slides it in from the left; does nothing before bindViews or
	 * for a null view.
	 */
	public void setHeaderView(View view) {
		if (listView != null && view != null && headerLayout != null) {
			headerLayout.removeAllViews();
			Animation in = AnimationUtils.loadAnimation(getContext(),
					android.R.anim.slide_in_left);
			headerLayout.addView(view);
			headerLayout.startAnimation(in);
		}
	}

	public void markInstalled(AppInfo appInfo) {
		if (apkAdapter != null) {
			final int count = apkAdapter.getCount();
			AppInfo info;
			for (int i = 0; i < count; i++) {
				info = (AppInfo) apkAdapter.getItem(i);
				// Marks only the first unmarked item with the same package name and version code,
				// so duplicate archives of one version get marked one per call.
				if (!info.isMarked()
						&& info.getPackageName().equals(appInfo.getPackageName())
						&& info.getVersionCode() == appInfo.getVersionCode()) {
					info.setMarked(true);
					break;
				}
			}
			apkAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Unmarks the first marked item of the package whatever its version; the list is redrawn even
	 * when nothing matched.
	 */
	public void unmarkInstalled(String packageName) {
		if (apkAdapter != null) {
			final int count = apkAdapter.getCount();
			AppInfo info;
			for (int i = 0; i < count; i++) {
				info = (AppInfo) apkAdapter.getItem(i);
				if (info.isMarked() && info.getPackageName().equals(packageName)) {
					info.setMarked(false);
					break;
				}
			}
			apkAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reports the counts for tab 1, the Restore tab: the selected count and the adapter count.
	 */
	void reportSelectionCount(int selected, int total) {
		callbacks.onSelectionCountChanged(1, selected, total);
	}

	/**
	 * Send a message to main thread to sort apps list according to the type.
	 */
	private void sendSortMessage(int sortType) {
		// The what code matches the case in handler; sendToTarget queues the message on the
		// handler's looper, so the sort applies after the dialog click returns.
		Message msg = handler.obtainMessage(1048577);
		Bundle data = new Bundle();
		data.putInt("sort_type", sortType);
		msg.setData(data);
		msg.sendToTarget();
	}

}

/*
 * Scans every storage volume for APK archives on a background task and lists each readable one
 * with its label, version and an icon that loads on first display. The user can then install the
 * checked rows, move them to the backup folder or delete them. Background threads never touch the
 * views or apkList directly: the scan, the delete task and the icon loads post messages to
 * handler, which appends items, throttles the status text, removes rows and refreshes the adapter
 * on the main thread. The list view's checked positions are the selection, and every bulk action
 * maps them back to apkList indexes, so the list and the adapter must stay in the same order.
 * Checking rows starts a contextual action mode whose title shows the count and which ends once
 * nothing is checked.
 */
package mobi.renrodor.appbackup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import storage.volume.StorageVolume;
import storage.volume.VolumeManagerFactory;
import mobi.renrodor.common.app.ApkUtils;
import mobi.elrora.appbackuppro.R;

/**
 * onCreate binds the views, builds the list and starts the scan in that order; onDestroy cancels
 * the scan and shuts down the shared executor.
 */
public class ApkScannerActivity extends AppCompatActivity {

    public static final String logTag = ApkScannerActivity.class.getName();

    /**
     * stores list of APK files found in the device storage.
     */
    private List<ApkItem> apkList;
    /**
     * adapter for the list of APK files found in the device storage.
     */
    private ApkListAdapter apkAdapter;
    /**
     * The APK scanning task.
     */
    private ScanApkTask scanTask;
    /**
     * The ExecutorService that runs the scan and loads app icons.
     */
    private ExecutorService iconExecutor;
    /**
     * The PackageManager instance.
     */
    private PackageManager packageManager;

    /**
     * Contextual bar shown while at least one row is checked; null when none is active, reset both
     * by finishActionMode and by onDestroyActionMode.
     */
    private ActionMode actionMode;

    /**
     * Created with the activity on the main thread, so every message handled here runs there;
     * apkList is only added to or removed from in this method, which keeps list changes in posting
     * order.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The scan found an APK: on the first item the empty-list text is swapped for the
                // list view, then the item is appended and the adapter refreshed.
                case 65537:
                    if (msg.obj != null) {
                        if (apkList.size() == 0) {
                            noApkText.setVisibility(View.GONE);
                            apkListView.setVisibility(View.VISIBLE);
                        }
                        ApkItem item = (ApkItem) msg.obj;
                        apkList.add(item);
                        apkAdapter.notifyDataSetChanged();
                    }
                    break;
                case 65538:
                    // Drops status updates that arrive within 100 ms of the last one shown, so
                    // walking a folder with thousands of files doesn't flood the main thread with
                    // redraws; e.g. after a path is shown at time 1000, one posted at 1050 is
                    // skipped and one at 1120 is shown.
                    if (System.currentTimeMillis() - lastUpdateTime > 100L) {    //在大文件夹循环时，尽量减小主线程任务
                        lastUpdateTime = System.currentTimeMillis();
                        if (msg.obj != null) {
                            String status = (String) msg.obj;
                            statusText.setText(status);
                            statusText.invalidate();
                        }
                    }
                    break;

                // A file was deleted or found missing: its row is unchecked first, while arg1
                // still refers to it, then the item is removed by reference and the empty text
                // returns when the list runs out.
                case 65539:
                    if (msg.obj != null) {
                        int position = msg.arg1;
                        if (position >= 0 && position < apkListView.getCount()) {
                            apkListView.setItemChecked(position, false);
                        }
                        ApkItem item = (ApkItem) msg.obj;
                        apkList.remove(item);
                        apkAdapter.notifyDataSetChanged();
                        if (apkList.size() == 0) {
                            noApkText.setVisibility(View.VISIBLE);
                            apkListView.setVisibility(View.GONE);
                        }
                    }
                    break;

                // An icon finished loading on a pool thread; refreshing lets getView pick up the
                // cached item.icon for visible rows.
                case 65540:
                    apkAdapter.notifyDataSetChanged();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Time of the last status text shown, read and written only by the 100 ms throttle in handler.
     */
    private long lastUpdateTime = 0;

    /**
     * stores the status text view, which shows the currently scanning path.
     */
    private TextView statusText;
    /**
     * stores the status bar shown while scanning.
     */
    private LinearLayout statusBar;
    /**
     * stores the menu item which stops the ongoing scanning process.
     */
    private MenuItem stopMenuItem;
    /**
     * a list view that shows the list of APK files scanned from the storage.
     */
    private ListView apkListView;

    /**
     * Toggled against apkListView by handler as the list becomes empty or non-empty.
     */
    private TextView noApkText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.apk_scan);
        setContentView(R.layout.apk_scanner);

        packageManager = this.getPackageManager();
        // Three threads shared by the scan and the icon loads; on newer platforms the scan holds
        // one for its whole run, leaving the others for icons.
        iconExecutor = Executors.newFixedThreadPool(3);

        bindViews();
        setupList();
        // Runs last because the scan's messages touch apkList, apkAdapter and the views, which
        // bindViews and setupList create first.
        startScan();          //先扫描
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Id 3 is matched in onOptionsItemSelected to stop the scan; the field lets the scan task
        // disable the item when it ends.
        stopMenuItem = menu.add(Menu.NONE, 3, 0,
                R.string.menu_stop);
        MenuItemCompat.setShowAsAction(stopMenuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

        // Id 5 hosts a checkbox action view, and its toggle checks or unchecks every row directly
        // instead of going through onOptionsItemSelected.
        MenuItem menuItem = menu.add(Menu.NONE,
                5, 1,
                R.string.menu_check_or_uncheck_all);
        MenuItemCompat.setActionView(menuItem, R.layout.toogle_check_all);
        MenuItemCompat.setShowAsAction(menuItem,
                MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

        CheckBox toggleCheckAll = (CheckBox) MenuItemCompat.getActionView(
                menuItem).findViewById(R.id.toogle_check_all);

        toggleCheckAll
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        setAllChecked(isChecked);
                    }
                });
        return true;
    }

    @Override
    protected void onDestroy() {
        // Cancelling makes the scan's loops stop at their next isCancelled check; shutdown lets
        // queued icon loads finish but refuses new ones.
        if (scanTask != null) {
            scanTask.cancel(true);
        }
        if (iconExecutor != null) {
            iconExecutor.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Stop: cancelling ends scanDirectory at its next isCancelled check, and the item is
            // disabled so it cannot be pressed again.
            case 3:
                if (scanTask != null) {
                    scanTask.cancel(true);
                    item.setEnabled(false);
                }
                break;
            case android.R.id.home:
                finish();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when a move finishes: for each checked position, posts a removal for the item whose
     * source file no longer exists on disk, so moved files drop out of the list while files still
     * present stay.
     */
    private void removeMissingItems() {
        //clean up all already deleted apk item
        SparseBooleanArray checkedItems = apkListView
                .getCheckedItemPositions();

        for (int i = 0; i < checkedItems.size(); i++) {
            int position = checkedItems.keyAt(i);
            if (checkedItems.valueAt(i)) {
                // A checked position past the end of apkList means the selection and the list are
                // out of step; the loop logs the state and stops rather than indexing past the
                // end.
                if (position >= apkList.size()) {
                    Log.d(logTag, "##################################deleteSelectedAPKFiles ERROR position:" + position + ",mApkList.size():" + apkList.size());
                    Log.d(logTag, "##################################deleteSelectedAPKFiles ERROR mApkList:" + apkList);
                    Log.d(logTag, "##################################deleteSelectedAPKFiles ERROR mApkListView:" + apkListView);
                    Log.d(logTag, "##################################deleteSelectedAPKFiles ERROR checkedItemPositions:" + checkedItems);
                    break;
                }
                ApkItem item = apkList.get(position);
                if (item != null) {
                    File file = new File(item.packageInfo.applicationInfo.sourceDir);
                    if (!file.exists()) {
                        // Removal goes through handler instead of happening here so it is applied
                        // in order with the other list updates; arg1 carries the position to
                        // uncheck.
                        Message msg = handler.obtainMessage(65539);
                        msg.obj = item;
                        msg.arg1 = position;
                        msg.sendToTarget();
                    }
                }
            }
        }
    }

    /**
     * Does nothing when no action mode is active; nulling the field lets updateActionMode start a
     * fresh one later.
     */
    private void finishActionMode(){
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * Asks for confirmation, then hands the checked items with their positions to a DeleteApkTask
     * on the shared application executor and closes the action mode; the files are deleted off the
     * main thread.
     */
    private void showDeleteConfirmDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(R.string.delete_multi_apps_confirm_msg);
        alertDialogBuilder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        DeleteApkTask task = new DeleteApkTask(ApkScannerActivity.this);

                        SparseBooleanArray checkedItems = apkListView
                                .getCheckedItemPositions();

                        // SparseBooleanArray keys are in ascending order, so the task receives
                        // positions sorted, as its SparseArray.append calls expect.
                        for (int i = 0; i < checkedItems.size(); i++) {
                            int position = checkedItems.keyAt(i);
                            if (checkedItems.valueAt(i)) {
                                if (position >= apkList.size()) {
                                    Log.d(logTag, "##################################deleteSelectedAPKFiles ERROR position:" + position + ",mApkList.size():" + apkList.size());
                                    Log.d(logTag, "##################################deleteSelectedAPKFiles ERROR mApkList:" + apkList);
                                    Log.d(logTag, "##################################deleteSelectedAPKFiles ERROR mApkListView:" + apkListView);
                                    Log.d(logTag, "##################################deleteSelectedAPKFiles ERROR checkedItemPositions:" + checkedItems);
                                    break;
                                }
                                ApkItem item = apkList.get(position);
                                if (item != null) {
                                    task.addItem(position, item);
                                }
                            }
                        }
                        task.executeOnExecutor(MyApplication.getExecutor());
                        finishActionMode();
                    }
                });
        alertDialogBuilder.setNegativeButton(R.string.no,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Counts only true entries, because the list view keeps unchecked positions in the array with
     * value false; size() alone would overcount, e.g. three rows checked then one unchecked gives
     * size 3 but count 2.
     */
    private int getCheckedCount() {
        SparseBooleanArray checkedItems = apkListView
                .getCheckedItemPositions();

        int checkedCount = 0;
        for (int i = 0; i < checkedItems.size(); i++) {
            if (checkedItems.valueAt(i)) {
                checkedCount ++;
            }
        }
        return checkedCount;
    }

    /**
     * Starts an install for each checked APK's file path in turn, then ends action mode; the rows
     * stay in the list.
     */
    private void installSelectedApks() {
        SparseBooleanArray checkedItems = apkListView
                .getCheckedItemPositions();

        for (int i = 0; i < checkedItems.size(); i++) {
            int position = checkedItems.keyAt(i);
            if (checkedItems.valueAt(i)) {
                if (position >= apkList.size()) {
                    Log.d(logTag, "##################################installSelectedAPKFiles ERROR position:" + position + ",mApkList.size():" + apkList.size());
                    Log.d(logTag, "##################################installSelectedAPKFiles ERROR mApkList:" + apkList);
                    Log.d(logTag, "##################################installSelectedAPKFiles ERROR mApkListView:" + apkListView);
                    Log.d(logTag, "##################################installSelectedAPKFiles ERROR checkedItemPositions:" + checkedItems);
                    break;
                }
                ApkItem item = apkList.get(position);
                if (item != null) {
                    ApkUtils.installApk(ApkScannerActivity.this, item.packageInfo.applicationInfo.sourceDir);
                }
            }
        }
        finishActionMode();
    }

    /**
     * Does nothing when no row is checked; otherwise shows the backup path in a confirmation and,
     * on Next, runs a BackupTask over the checked file paths into that directory.
     */
    private void moveSelectedToBackupDir() {
        if (apkListView != null) {
            if (getCheckedCount() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ApkScannerActivity.this);
                builder.setMessage(getString(R.string.apk_move_to_backup_dir_confirm, SettingActivity.getBackupPath(ApkScannerActivity.this)));
                builder.setPositiveButton(R.string.next, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<String> list = new ArrayList<>();
                        SparseBooleanArray checkedItems = apkListView
                                .getCheckedItemPositions();

                        for (int i = 0; i < checkedItems.size(); i++) {
                            int position = checkedItems.keyAt(i);
                            if (checkedItems.valueAt(i)) {
                                if (position >= apkList.size()) {
                                    Log.d(logTag, "##################################moveSelectedAPKFilesToBackupDir ERROR position:" + position + ",mApkList.size():" + apkList.size());
                                    Log.d(logTag, "##################################moveSelectedAPKFilesToBackupDir ERROR mApkList:" + apkList);
                                    Log.d(logTag, "##################################moveSelectedAPKFilesToBackupDir ERROR mApkListView:" + apkListView);
                                    Log.d(logTag, "##################################moveSelectedAPKFilesToBackupDir ERROR checkedItemPositions:" + checkedItems);
                                    break;
                                }
                                ApkItem item = apkList.get(position);
                                if (item != null) {
                                    list.add(item.packageInfo.applicationInfo.sourceDir);
                                }
                            }
                        }

                        // No task runs when no valid path was collected, but action mode still
                        // ends.
                        if (list.size() > 0) {
                            BackupTask task = new BackupTask(ApkScannerActivity.this, list, SettingActivity.getBackupPath(ApkScannerActivity.this), true);
                            // When the task finishes, a broadcast is sent for other screens, then
                            // rows whose files are gone are removed; removeMissingItems reads the
                            // checked positions again at that moment.
                            task.setListener(new BackupTask.CompletionListener() {
                                @Override
                                public void onFinished() {
                                    Intent broadcastIntent = new Intent("mobi.infolife.appbackup.action.RELOAD_ARCHIVED_APP_LIST");
                                    ApkScannerActivity.this.sendBroadcast(broadcastIntent);
                                    removeMissingItems();
                                }
                            });
                            task.executeOnExecutor(MyApplication.getExecutor());
                        }
                        finishActionMode();
                    }
                });

                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                });

                builder.show();
            }
        }
    }

    /**
     * After each row click, updateActionMode reconciles the contextual bar with the new checked
     * count.
     */
    private void setupList() {
        apkList = new ArrayList<ApkItem>();
        apkAdapter = new ApkListAdapter(this);
        apkListView.setAdapter(apkAdapter);
        apkListView.setOnItemClickListener(new ListView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                updateActionMode();
            }
        });
    }

    private void bindViews() {
        statusBar = (LinearLayout) findViewById(R.id.scan_status_bar);
        statusText = (TextView) findViewById(R.id.scan_status_text);
        apkListView = (ListView) findViewById(R.id.apk_list_view);
        noApkText = (TextView) findViewById(R.id.no_apk_listed_text);
    }

    /**
     * Before API level 11 execute() is used; from then on the task runs on iconExecutor, sharing
     * its three threads with the icon loads.
     */
    private void startScan() {
        scanTask = new ScanApkTask(this, SettingActivity.getBackupPath(this));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            scanTask.execute();
        } else {
            scanTask.executeOnExecutor(iconExecutor);
        }
    }

    /**
     * Action ids 4, 1 and 2 are created in onCreateActionMode and dispatched here to install, move
     * and delete the checked rows.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback(){
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int id = item.getItemId();

            switch (id) {
                case 4:
                    installSelectedApks();
                    break;
                case 1:
                    moveSelectedToBackupDir();
                    break;
                case 2:
                    showDeleteConfirmDialog();
                    break;
            }
            return true;
        }

        /*
         * The action bar is created to have below menu items on Click event
         * Menu item1 : Install
         * Menu item2 : Archive
         * Menu item3 : Delete
         */
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuItem install = menu.add(Menu.NONE, 4, 0, R.string.install);
            MenuItemCompat.setShowAsAction(install,
                    MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

            MenuItem archive = menu.add(Menu.NONE, 1, 1, R.string.move);
            MenuItemCompat.setShowAsAction(archive,
                    MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

            MenuItem delete = menu.add(Menu.NONE, 2, 2, R.string.menu_delete);
            MenuItemCompat.setShowAsAction(delete,
                    MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);


            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
        }

        // Invoked through invalidate() from updateActionMode to retitle the bar with the current
        // checked count; returns false because the menu items themselves don't change.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            if (apkListView != null) {
                mode.setTitle(getString(R.string.selected, getCheckedCount()));
            }
            return false;
        }
    };

    /**
     * Sets every row to the same state, then updates the action mode once, so checking all starts
     * it and unchecking all ends it.
     */
    private void setAllChecked(boolean checked) {
        for (int i=0; i<apkListView.getCount(); i++) {
            apkListView.setItemChecked(i, checked);
        }
        updateActionMode();
    }
    /**
     * Starts the mode on the first checked row, retitles it on later changes and ends it when the
     * count drops to zero.
     */
    private void updateActionMode() {
        int checkedCount = getCheckedCount();
        if (checkedCount > 0) {
            if (actionMode == null) {
                // start action mode
                actionMode = startSupportActionMode(actionModeCallback);
            } else {
                // Titled is changed on the Action Bar to describe the selected
                // items
                actionMode.invalidate();
            }
        }
        else {
            finishActionMode();
        }
    }

    /**
     * Walks each storage volume depth-first on a background thread, posting every file path as
     * status and every parsable APK as a list item to handler. Folders with more than 100 entries
     * met during the first pass are deferred and walked only after all volumes, without the size
     * limit, so smaller folders report their APKs sooner.
     */
    class ScanApkTask extends AsyncTask {
        /**
         * Stores the Context used to look up the storage volumes.
         */
        private Context context;

        /**
         * Directory excluded from the walk, compared by isSamePath.
         */
        private String backupDir;
        /**
         * Pending folders to scan later.
         */
        private List<PendingDir> pendingDirs;


        public ScanApkTask(Context context, String backupDir) {
            this.context = context;
            pendingDirs = new ArrayList<PendingDir>();
            this.backupDir = backupDir;
        }

        /**
         * Hides the scanning status bar and disables the stop menu item.
         */
        private void hideStatusBar() {
            statusBar.setVisibility(View.GONE);
            if (stopMenuItem != null)
                stopMenuItem.setEnabled(false);
        }

        /**
         * Sleeps 1 ms after each entry so the low-priority walk yields the CPU; an interrupt from
         * cancel(true) just ends the sleep, and the next isCancelled check stops the walk.
         */
        private void throttle() {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Minimum priority keeps the long walk from competing with the UI thread.
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            // scan every storage volume first, then the large folders
            // that were put aside
            List<StorageVolume> volumes = VolumeManagerFactory.getInstance(context).getVolumes();
            if (volumes != null) {
                for (StorageVolume volume : volumes) {
                    File extStorage = new File(volume.getMountPoint());
                    // Each mount point starts at depth 1 with the 100-entry limit on.
                    scanDirectory(extStorage, 1, true);
                }

                // Deferred folders keep their recorded depth, so the cap of 8 still applies; with
                // followLimits false nothing is added to pendingDirs while this loop iterates it,
                // and big subfolders are walked in place.
                for (PendingDir pendingDir : pendingDirs) { // scan large folders
                    scanDirectory(pendingDir.dir, pendingDir.depth, false);
                }
            }

            return null;
        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#onCancelled(java.lang.Object)
         */
        @Override
        protected void onCancelled(Object result) {
            hideStatusBar();
        }

        @Override
        protected void onPostExecute(Object result) {
            hideStatusBar();
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            statusText.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            hideStatusBar();
            super.onCancelled();
        }

        /**
         * Scan the specified directory for *.apk files, ignoring all errors.
         *
         * This method does the scanning recursively; all *.apk files from the
         * sub-folders are added to the result set.
         *
         * @param dir
         *            The directory that should be scanned for *.apk files.
         * @param depth
         *            The depth of this directory; directories deeper than 8
         *            are skipped.
         * @param followLimits
         *            Whether directories with more than 100 entries are put
         *            aside to be scanned later.
         */
        private void scanDirectory(File dir, int depth, boolean followLimits) {
            // With mount points at depth 1, folders down to depth 8, seven levels below a mount
            // point, are scanned; anything deeper is skipped with its whole subtree.
            if (depth > 8)
                return;
            if (isCancelled())
                // should end scanning now!
                return;

            // The backup directory and everything under it are never listed, since the walk
            // doesn't descend into it.
            if (isSamePath(dir.getAbsolutePath(), backupDir))
                return;

            if (!dir.exists()) {
                return;
            }
            // listFiles returns null for unreadable folders or on I/O errors; such folders are
            // skipped silently.
            File[] files = dir.listFiles();
            if (files == null) {
                return;
            }

            // First pass only: a folder with e.g. 250 entries is recorded with its depth and left
            // until every volume's smaller folders are done.
            if (followLimits && files.length > 100) {
                PendingDir pendingDir = new PendingDir();
                pendingDir.dir = dir;
                pendingDir.depth = depth;
                pendingDirs.add(pendingDir);
                return;
            }

            // first scan for files.
            for (File f : files) {


                // Files are handled before subfolders, so each folder's APKs appear before the
                // walk goes deeper.
                if (!f.isDirectory()) {
                    String filename = f.getAbsolutePath();

                    // Every file path, APK or not, is posted as status; handler shows at most one
                    // per 100 ms.
                    Message msg = handler.obtainMessage(65538);
                    msg.obj = filename;
                    msg.sendToTarget();

                    if (filename.toLowerCase().endsWith(".apk")) {
                        try {
                            // getPackageArchiveInfo returns null for a file that isn't a readable
                            // package; the resulting exception is caught below and the file
                            // skipped.
                            PackageInfo packageInfo = packageManager
                                    .getPackageArchiveInfo(f.getPath(), 0);

                            // point the application info at the archive so its
                            // label and icon are loaded from it
                            packageInfo.applicationInfo.sourceDir = filename;
                            packageInfo.applicationInfo.publicSourceDir = filename;

                            ApkItem item = new ApkItem();
                            item.packageInfo = packageInfo;
                            // Read after sourceDir is set, so the label comes from the archive's
                            // own resources.
                            item.label = packageManager
                                    .getApplicationLabel(
                                            packageInfo.applicationInfo)
                                    .toString().trim();

                            msg = handler.obtainMessage(65537);
                            msg.obj = item;
                            msg.sendToTarget();
                        } catch (Throwable t) {
                            /*
                             * Catch any exception that might occur, prevents
							 * crashes when invalid *.apk files are found in the
							 * scan paths.
							 */
                        }
                    }
                }

                if (isCancelled())
                    // should end scanning now!
                    return;
                throttle();
            }

            // if we're still here, do some sub-folder scanning.
            for (File f : files) {
                // Each subfolder goes one level deeper and inherits followLimits, so during the
                // second pass nothing is deferred again.
                if (f.isDirectory()) {
                    if (f.getName().equals(".~")) {
                        continue;	//exclude system .~ related files
                    }
                    scanDirectory(f, depth + 1, followLimits);
                }

                if (isCancelled())
                    // should end scanning now!
                    return;
                throttle();
            }
        }

        /**
         * Compares exact strings after giving both a trailing separator, so /sdcard/backup and
         * /sdcard/backup/ match while /sdcard/backups does not match /sdcard/backup; case and
         * symbolic links are not normalised.
         */
        private boolean isSamePath(String dirPath, String backupDir) {
            String pathWithSeparator = !dirPath.endsWith(File.separator) ? dirPath + File.separator : dirPath;
            String backupWithSeparator = !backupDir.endsWith(File.separator) ? backupDir + File.separator : backupDir;
            return pathWithSeparator.equals(backupWithSeparator);
        }

        /**
         * Stores file and depth of potential large directory for later
         * scanning.
         */
        class PendingDir {
            File dir;
            int depth;
        }
    }

    /**
     * Deletes the queued APK files on a background thread, advancing a horizontal progress dialog
     * per file and posting a removal message for each success. Cancelling the dialog cancels the
     * task; either way the dialog closes and a toast reports any failure.
     */
    class DeleteApkTask extends AsyncTask<Void, Integer, Integer> {

        /*
         * UI context
         */
        private Context context;

        /*
         * progress dialog
         */
        private ProgressDialog progressDialog = null;

        /**
         * Keyed by list position so handler can uncheck the right row when an item is removed;
         * filled by addItem before the task runs.
         */
        private SparseArray<ApkItem> itemsToDelete;

        /**
         * Kept in a field as well as returned so the no-argument onCancelled can report failures
         * counted before cancellation.
         */
        private int failCount;

        public DeleteApkTask(Context context) {
            itemsToDelete = new SparseArray<ApkItem>();
            this.context = context;
        }

        private void showDeleteResult(Integer failCount) {
            // dismiss the progress dialog
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (failCount > 0) {
                Toast.makeText(context, R.string.failed_to_delete, Toast.LENGTH_SHORT)
                        .show();
            }
        }

        /**
         * append expects keys in increasing order, which the ascending walk in
         * showDeleteConfirmDialog supplies; items must be added before execution because
         * onPreExecute sizes the dialog from them.
         */
        public void addItem(int index, ApkItem item) {
            itemsToDelete.append(index, item);
        }

        @Override
        protected void onPostExecute(Integer failCount) {
            showDeleteResult(failCount);
            super.onPostExecute(failCount);
        }

        /**
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {
            // initiating progress dialog
            progressDialog = new ProgressDialog(context);

            progressDialog.setCancelable(true);
            // Max equals the queued count; each processed file, deleted or not, advances the bar
            // by 1.
            progressDialog.setMax(itemsToDelete.size());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();

            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // The loop stops at its next isCancelled check; files already deleted stay
                    // deleted.
                    cancel(true);
                }
            });
        }

        /**
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Integer doInBackground(Void... params) {
            failCount = 0;
            for (int i = 0; i < itemsToDelete.size(); i++) {
                if (isCancelled()) {
                    break;
                }
                int position = itemsToDelete.keyAt(i);

                ApkItem item = itemsToDelete.valueAt(i);

                File file = new File(item.packageInfo.applicationInfo.sourceDir);

                boolean deleted = file.delete();

                publishProgress(1);
                if (deleted) {
                    //send MESSAGE to main UI to remove the item from the list
                    Message msg = handler.obtainMessage(65539);
                    msg.obj = item;
                    msg.arg1 = position;
                    msg.sendToTarget();
                } else {
                    failCount++;
                }
            }
            return failCount;
        }

        @Override
        protected void onCancelled() {
            showDeleteResult(failCount);
            super.onCancelled();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (progressDialog != null) {
                progressDialog.incrementProgressBy(1);
            }
        }

        /*
         * @see android.os.AsyncTask#onCancelled(java.lang.Object)
         */
        @Override
        protected void onCancelled(Integer result) {
            // Receives the count doInBackground returned, e.g. 1 when one of three files failed
            // before the user cancelled.
            showDeleteResult(result);
        }
    }

    /**
     * Adapter class for use in the APK listing list view.
     *
     */
    class ApkListAdapter extends BaseAdapter {

        LayoutInflater inflater;

        public ApkListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Reads apkList live, so handler's adds and removes show up after
            // notifyDataSetChanged.
            return apkList.size();
        }

        @Override
        public Object getItem(int position) {
            return apkList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they shift when an earlier item is removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;

            // A recycled row is reused with its cached child views; only new rows are inflated and
            // looked up.
            if (convertView == null) {
                view = inflater.inflate(R.layout.apk_list_item, null);
                holder = new ViewHolder();
                holder.pathView = (TextView) view.findViewById(R.id.apk_file_path);
                holder.titleView = (TextView) view.findViewById(R.id.apk_title);
                holder.versionView = (TextView) view.findViewById(R.id.apk_version_name);
                holder.iconView = (ImageView) view.findViewById(R.id.apk_icon);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            final ApkItem item = (ApkItem) getItem(position);

            //show APK file path
            holder.pathView.setText(item.packageInfo.applicationInfo.sourceDir);

            //show APK label/title
            holder.titleView.setText(item.label);

            String versionName = item.packageInfo.versionName;
            if (versionName != null) {
                holder.versionView.setText(versionName.trim());
            }else {
                holder.versionView.setText(R.string.unknown_version);
            }

            // Icons load on first display: a pool thread caches the drawable on the item, then
            // message 65540 redraws the list.
            Drawable icon = item.icon;
            if (icon != null) {
                holder.iconView.setImageDrawable(icon);
            } else {
                iconExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            item.icon = packageManager.getApplicationIcon(item.packageInfo.applicationInfo);
                            handler.obtainMessage(65540).sendToTarget();
                        } catch (Exception e) {
                        } catch (OutOfMemoryError e) {
                            // An out-of-memory while decoding leaves item.icon null, so the row
                            // submits the load again the next time it is drawn.
                            System.gc();
                        }
                    }
                });
            }
            return view;
        }

        /**
         * Child views cached in each row's tag so recycled rows skip findViewById.
         */
        private class ViewHolder {
            TextView pathView;
            TextView titleView;
            TextView versionView;
            ImageView iconView;
        }
    }

    /**
     * One listed archive; handler removes items by reference, and icon stays null until the
     * adapter loads it.
     */
    class ApkItem {
        /**
         * The loaded APK package information.
         */
		public PackageInfo packageInfo;

        /**
         * The loaded APK label string.
         */
		public String label;

        /**
         * The icon drawable
         */
        public Drawable icon;
    }
}

/*
 * Runs the main screen of an app-backup tool: two pager tabs, one listing installed apps and one
 * listing backed-up APK files, plus a navigation drawer, a search field and a tools menu. Startup
 * runs from onCreate through the storage-permission check and backup-path validation, which may
 * stop at a dialog, to startWifiTransfer. That step starts a background HandlerThread that loads
 * both lists, registers broadcast receivers for package and reload events, and starts a local
 * transfer server. Loaded lists come back through the AppListCallback methods and are either
 * posted to the UI thread or held until the tab fragments attach their layouts through
 * setInstalledLayout and setArchivedLayout. Those callbacks and setters synchronize on the
 * activity, so a list cannot be lost between the two.
 */
package mobi.renrodor.appbackup;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kits.sdk.core.setup.KitSetup;
import lib.app.helper.ActivityLauncher;
import lib.app.helper.DeviceCheck;
import app.permission.StoragePermissionChecker;
import storage.volume.StorageUtils;
import storage.volume.StorageVolume;
import storage.volume.VolumeManager;
import storage.volume.VolumeManagerFactory;
import mobi.renrodor.advertise.AdLoadMaster;
import mobi.renrodor.advertise.common.data.AdData;
import mobi.renrodor.advertise.interf.AdCallback;
import mobi.renrodor.appbackup.ads.ExitAdDialog;
import mobi.renrodor.appbackup.ads.TopAdView;
import mobi.renrodor.appbackup.rating.RateUsHelper;
import mobi.renrodor.appbackup.virusScan.CloudScanActivity;
import mobi.renrodor.common.app.ApkUtils;
import mobi.renrodor.common.app.AppInfo;
import mobi.elrora.appbackuppro.R;
import mobi.elrora.wifitransfer.TransferListener;
import mobi.elrora.wifitransfer.TransferServer;
import pub.devrel.easypermissions.EasyPermissions;
import services.kit.core.ServiceKit;

/**
 * Implements the layout, backup-task, ad and permission callback interfaces so that each of those
 * components calls straight back into this activity.
 */
public class NewAppBackupActivity extends AppCompatActivity
        implements AppListCallback, TabLayout.OnTabClickListener,
		    BackupTask.CompletionListener, AdCallback, EasyPermissions.PermissionCallbacks{

	/**
	 * Tab labels built from resources in onCreate; pageTitles is a copy whose length (2) sets the
	 * pager's page count and bounds the tab indexes accepted by notifyTabChanged and
	 * onSelectionCountChanged.
	 */
	private String[] tabTitles;
	private String[] pageTitles;
	private PagerSlidingTabStrip tabStrip;
	private CustomViewPager viewPager;
	private TabPagerAdapter pagerAdapter;
	SharedPreferences preferences;
	InstalledLayout installedLayout;
	ArchivedLayout archivedLayout;
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	private SearchView searchView;
	TextView warningText;
	LinearLayout warningLayout;
	private LinearLayout scanNavLayout;
	private LinearLayout apkScanNavLayout;

	/**
	 * Queue of apps to restore one at a time: onRestoreRequested fills it, and each
	 * installNextPendingApp call, including the one in every onResume, takes the head.
	 */
	List<AppInfo> pendingInstalls = new ArrayList<AppInfo>();
	/**
	 * Set by onInstalledAppsLoaded when the list arrives before the installed layout is attached;
	 * setInstalledLayout replays the list and clears both fields.
	 */
	boolean installedPending = false;
	List<AppInfo> pendingInstalledApps = null;

	/**
	 * Same hand-over for the archived list, consumed by setArchivedLayout.
	 */
	boolean archivedPending = false;
	List<AppInfo> pendingArchivedApps = null;
	private boolean searchExpanded;
	private Menu optionsMenu;
	/**
	 * Index of the visible page: 0 is installed apps and 1 is archived APKs; filtering, sorting
	 * and banner loading branch on it.
	 */
	int currentTab = 0;

	private AdLoadMaster adLoader;

	/**
	 * Set in onCreate and used by the click listeners and ad loaders as the context; it is null
	 * before onCreate runs.
	 */
	private NewAppBackupActivity self;
	DeviceCheck scanner = null;

	/**
	 * Dispatches clicks on the three drawer entries by view id; initDrawer attaches this listener
	 * to each of them.
	 */
	private View.OnClickListener navClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.navigation_app_wall:
					ActivityLauncher.launch(self, AppWallActivity.class);
					break;

				case R.id.navigation_scan:
					startActivity(new Intent(self, CloudScanActivity.class));
					break;

				case R.id.navigation_apk_scan:
					startActivity(new Intent(self, ApkScannerActivity.class));
					break;
				default:
					break;
			}
		}

	};
	/**
	 * Handles no messages; it is bound to the looper of the thread that creates the activity and
	 * is used only to post the delayed drawer-opening task.
	 */
	@SuppressLint("HandlerLeak")
	Handler uiHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
		}
	};
	
	/**
	 * Both are replaced by each startLoaderThread call and stay null until the first one, which is
	 * why most posters check loaderHandler first.
	 */
	HandlerThread loaderThread;
	Handler loaderHandler;
	private SubMenu toolsSubMenu;

	/**
	 * Clears the previous warning first so a problem that has gone away no longer shows, then
	 * warns on no mounted volume, on unwritable storage, or when the backup path lies on a
	 * non-removable volume. A path that matches no known volume gives no warning.
	 */
	public void checkExternalStorage() {
		warningLayout.setVisibility(View.GONE);
		warningText.setText("");

		VolumeManager manager = VolumeManagerFactory.getInstance(this);
		List<StorageVolume> volumes = manager.getVolumes();
		if (volumes.size() == 0) {
			showWarningById(R.string.warning_no_external_storage_mounted,
					R.string.warning_message_no_external_storage_mounted);
		} else if (!AppBackupUtils.isStorageWritable(this)) {
			showWarningById(R.string.warning_external_storage_not_ready,
					R.string.warning_message_external_storage_not_ready);
		} else {
			String backupPath = SettingActivity.getBackupPath(this);

			StorageVolume volume = StorageUtils.findVolume(volumes, backupPath);
			if (volume != null && !volume.isRemovable()) {
				showWarning(getString(R.string.risk_detected),
						getString(R.string.risk_of_backup_dir, backupPath));
			}
		}
	}

	private void checkPermissionsAndLoad() {
		// The counter is raised by onPermissionsDenied: after two denials it reads 2, so the
		// request is skipped and loading goes ahead without asking again.
		if (SettingActivity.getPermissionTime(this) > 1) {
			onStorageReady();
			return;
		}

		StoragePermissionChecker permissionChecker = new StoragePermissionChecker(this);
		if (permissionChecker.hasPermissions()) {
			onStorageReady();
		} else {
			// The answer comes back through onRequestPermissionsResult, and onPermissionsGranted
			// and onPermissionsDenied both continue with onStorageReady.
			permissionChecker.requestPermissions();
		}
	}

	/**
	 * Releases the scanner if one is held and clears the field; any exception from release is
	 * swallowed so onDestroy can finish.
	 */
	void stopScanner() {
		if (scanner != null) {
			try {
				scanner.release();
				scanner = null;
			} catch (Exception e) {
			}
		}

	}

	@Override
	public void onLoadAdSuccess(String adName, View adView, AdData adKind){
		// Puts the banner into the header of the layout that matches the ad name; if that layout
		// has not attached yet, the view is dropped.
		if("ArchiveTopBanner".equalsIgnoreCase(adName)){
			if(archivedLayout != null){
				archivedLayout.setHeaderView(adView);
			}
		} else if("AppTopBanner".equalsIgnoreCase(adName)){
			if(installedLayout != null){
				installedLayout.setHeaderView(adView);
			}
		}
	}
	@Override
	public void onLoadAdError(String adName, String msg){

	}
	
	/**
	 * This is reached from several places: onStorageReady, the backup path dialog buttons, and
	 * onFinished. Each call replaces the loader thread and registers the receivers again.
	 */
	private void startWifiTransfer() {
		// Refreshes the storage warning before the lists are loaded from the backup path.
		checkExternalStorage();
		
		startLoaderThread();
		registerReceivers();

		// The drawer hint is shown only from the second launch on, only with AV scan enabled, and
		// only when consumeVirusScanNotified returns false; the 400 ms delay posts it after the
		// current UI work.
		if(getOpenCount() > 1 && SettingActivity.isAvScanEnabled(this)){
			if(!AppBackupUtils.consumeVirusScanNotified(this)){
				if(uiHandler != null){
					uiHandler.postDelayed(createOpenDrawerTask(), 400);
				}
			}
		}
        //this runs up our small web server
        //so we can use wifi transfer
        TransferServer server = TransferServer.getInstance(this);
        // Port and storage path are set on the class before startServer; the path is read from
        // settings at this moment, so a later path change takes effect only on the next call.
        TransferServer.setPort(7080);
        TransferServer.setStoragePath(SettingActivity.getBackupPath(this));

        // When the server reports a finished transfer the archived list is rescanned so received
        // files appear; individual requests are ignored.
        server.setListener(new TransferListener() {
            @Override
            public void onFinish() {
                if(archivedLayout != null){
                    NewAppBackupActivity.this.reloadArchivedList();
                }
            }

	        @Override
	        public void onRequest(String path, boolean post) {

	        }
		});
        server.startServer();
	}

	private Runnable createOpenDrawerTask() {
		return new Runnable(){

			@Override
			public void run() {
				// The setting is read again when the task runs, so turning AV scan off during the
				// delay cancels the hint.
				if(!SettingActivity.isAvScanEnabled(NewAppBackupActivity.this)){
					return;
				}
				if(drawerLayout != null){
					//open drawer to indicate scanner function
					drawerLayout.openDrawer(Gravity.LEFT);
				}
			}
			
		};
	}

	/**
	 * Points the backup path at a fixed folder on the primary volume. If that folder cannot be
	 * created or written, that volume is disabled and the primary volume is asked for again for
	 * one more try. When both tries fail, the saved path is left unchanged.
	 */
	private void fallbackBackupPath() {
		VolumeManager manager = VolumeManagerFactory.getInstance(this);
		StorageVolume volume = manager.getPrimaryVolume();
		if (volume != null) {
			String backupPath = AppBackupUtils.joinPath(volume.getMountPoint(), "Mobi_Usage_AppBackup");
			if (!ensureBackupDirectory(backupPath)) {
				volume.setEnabled(false);
				volume = manager.getPrimaryVolume();
				if (volume != null) {
					ensureBackupDirectory(AppBackupUtils.joinPath(volume.getMountPoint(), "Mobi_Usage_AppBackup"));
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggle
		drawerToggle.onConfigurationChanged(newConfig);

		// Reapplies the chosen app language after the configuration change.
		AppBackupUtils.applyLanguage(this);
	}

	private void initDrawer() {
		drawerLayout = (DrawerLayout) findViewById(R.id.main_drawer_layout);
		// The two zero arguments are the open and close description resource ids; the overridden
		// callbacks hide the search item and tools submenu while the drawer is open.
		drawerToggle = new ActionBarDrawerToggle(this,
		        drawerLayout, 
		        0,
		        0){ 
			  @Override
			  public void onDrawerClosed(View v){
				  setMenuItemsVisible(true);
			  }
			  
			  @Override
			  public void onDrawerOpened(View v){
				  setMenuItemsVisible(false);
			  }
		};
		// drawerToggle must exist before onPostCreate and onOptionsItemSelected use it, so
		// initDrawer has to run during onCreate.
		drawerLayout.setDrawerListener(drawerToggle);
		scanNavLayout = (LinearLayout) findViewById(R.id.navigation_scan);
		apkScanNavLayout = (LinearLayout) findViewById(R.id.navigation_apk_scan);
		
		scanNavLayout.setOnClickListener(navClickListener);
		apkScanNavLayout.setOnClickListener(navClickListener);
		
		View footerView = findViewById(R.id.navigation_app_wall);
		footerView.setOnClickListener(navClickListener);
	}

	/**
	 * The search view is only built here; onCreateOptionsMenu attaches it to menu item 8, so this
	 * must run before the menu is created.
	 */
	private void initSearchView(){
		searchView = new SearchView(getSupportActionBar().getThemedContext());

		searchView.setQueryHint(getResources().getString(R.string.search_tip));
		
		searchView.setMaxWidth(1200);
		
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

		    @Override
		    public boolean onQueryTextChange(String newText) {
		        
		        // Filters the visible tab on every keystroke with the trimmed text; returning
		        // false keeps the default handling.
		        filterLists(newText.trim());
		        
		        return false;
		    }

		    @Override
		    public boolean onQueryTextSubmit(String query) {
		        // Don't care about this.
		        return false;
		    }
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The language is applied before super.onCreate and setContentView so the inflated views
		// and titles use it.
		AppBackupUtils.applyLanguage(this);

		super.onCreate(savedInstanceState);
		KitSetup.start(this, new ServiceKit());
        FirebaseAnalytics.getInstance(this);
        
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setTitle(R.string.app_name_short);
		
		setContentView(R.layout.main);

		IconCache.loadDefaultIconQuietly(this);

		self = this;
		
		tabTitles = new String[] {
				self.getResources().getString(
						R.string.tab_title_backup),
				self.getResources().getString(
						R.string.tab_title_restore) };

		// A separate array for the adapter, so the tab strip reads its titles from pageTitles.
		pageTitles = tabTitles.clone();

		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

		viewPager = (CustomViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(pagerAdapter);

		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.indicator);
		tabStrip.setViewPager(viewPager);
		tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Any open search is closed with an empty filter before the tab index changes, so
				// the old tab's list is left unfiltered.
				resetSearch();
				int previousTab = currentTab;
				currentTab = position;
				
				boolean installedPushed = false;
                if (installedLayout != null) {
                    installedPushed = installedLayout.pushCounts();
                }
				boolean archivedPushed = false;
                if(archivedLayout != null){
                    archivedPushed = archivedLayout.updateSelectionCount();
                }
				// A new ad loader is made on each page change and loads the banner for the newly
				// shown tab.
				adLoader = new AdLoadMaster(self, NewAppBackupActivity.this);
				
				if(currentTab == 0){
					adLoader.loadAd("AppTopBanner", new TopAdView(self));
				} else {
					adLoader.loadAd("ArchiveTopBanner", new TopAdView(self));
				}

				// The strip is refreshed here only when the selected tab's layout did not push its
				// own count; for example, moving to tab 1 when updateSelectionCount returns true
				// leaves the refresh to the layout.
				if(!installedPushed && currentTab == 0){
					notifyTabChanged(currentTab, previousTab);
					return;
				}
				if(!archivedPushed && currentTab == 1){
					notifyTabChanged(currentTab, previousTab);
				}
			}

			// If the menu has not been built yet, the lookup throws and the exception is only
			// printed.
			private void resetSearch() {
				restoreMenuActions();

				try{
					// search item
					MenuItem item = optionsMenu.findItem(8);
					if(item.isActionViewExpanded()){
						filterLists("");
						item.collapseActionView();
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
		});

		logExternalStorageRemovable();

		// Incremented before checkPermissionsAndLoad, so on the very first launch
		// checkStorageSetup and showWarning see a count of 1.
		incrementOpenCount();

		// Must run before checkPermissionsAndLoad, because checkExternalStorage writes to the
		// warning views.
		initWarningViews();
		initSearchView();

		checkPermissionsAndLoad();

		// Promotion check runs two seconds after creation, on the main looper.
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {
				AdLoadMaster.checkPromotion(NewAppBackupActivity.this);
			}
		}, 2000);
	}

	/**
	 * Debug log only; the call is guarded to API 9 and above.
	 */
	@SuppressLint("NewApi")
	private void logExternalStorageRemovable() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			Log.d("Storage",
					"isExternalStorageRemovable: "
							+ Environment.isExternalStorageRemovable());
		}
	}

	public void initWarningViews() {
		warningText = (TextView) findViewById(R.id.warning_textview);
		warningLayout = (LinearLayout) findViewById(R.id.warning_textview_layout);
		initDrawer();
	}

	/**
	 * Default shared preferences, fetched once and then cached.
	 */
	private SharedPreferences getPreferences() {
		if (preferences == null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(this);
		}
		return preferences;
	}
	
	/**
	 * Hides the tools submenu (id 7) while search is expanded; restoreMenuActions shows it again.
	 */
	private void hideRestoreMenuItem(){
		// tools submenu
		optionsMenu.findItem(7).setVisible(false);
	}
	
	private void restoreMenuActions() {
		try {
			// tools submenu
			optionsMenu.findItem(7).setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
			AppLog.logException("restoreMenuActions");
		}
	}

	public int getOpenCount() {
		// Launch counter kept under "open_count"; it reads 0 before the first increment.
		return getPreferences().getInt("open_count", 0);
	}

	public void incrementOpenCount() {
		int count = getOpenCount();
		// commit writes synchronously, so the new count is visible to the startup checks that
		// follow in onCreate.
		getPreferences()
				.edit()
				.putInt("open_count",
						(count + 1)).commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		AppBackupUtils.applyLanguage(this);
		// Kept for later lookups by id: 7 for the tools submenu and 8 for search in resetSearch,
		// hideRestoreMenuItem, restoreMenuActions and setMenuItemsVisible.
		optionsMenu = menu;
		AppBackupUtils.store.refresh();
		
	    // The tools submenu gets order 5 and search gets order 1, so search sits before the
	    // submenu.
	    int order = 5;
		toolsSubMenu = menu.addSubMenu(Menu.NONE,
				                       7,
				                       order++,
				                       "Menu");
		
		// Ids 1, 2, 4, 5 and 6 must match the cases in onOptionsItemSelected.
		toolsSubMenu.add(Menu.NONE,
				         1,
				         0,
				         R.string.menu_setting);
		
		toolsSubMenu.add(Menu.NONE,
		                 2,
		                 1,
		                 R.string.menu_sort);

		toolsSubMenu.add(Menu.NONE,
                4,
                2,
                R.string.menu_feedback);

		toolsSubMenu.add(Menu.NONE,
				         5,
				         3,
				         R.string.rateuslib_rate);

		toolsSubMenu.add(Menu.NONE,
					     6,
					     4,
					     R.string.menu_help);
		
		MenuItem item = menu.add(1,
			                  8, 
			                  1,
			                  "Search")
         .setIcon(R.drawable.ab_ic_search)
	     .setActionView(searchView);
		
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
		    @Override
		    public boolean onMenuItemActionCollapse(MenuItem item) {
		    	// Collapsing restores the title icon, paging, tabs and tools submenu, and clears
		    	// the filter so the full list returns.
		    	searchExpanded = false;
		    	getSupportActionBar().setIcon(R.drawable.title);
		    	enablePagingAndShowTabs();
		    	restoreMenuActions();

		    	filterLists("");
		        return true;
		    }

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				// Expanding hides the tools submenu; the transparent icon replaces the title icon
				// while typing.
				searchExpanded = true;
		    	getSupportActionBar().setIcon(R.drawable.pic_diaphaneity_rectangle);
		    	hideRestoreMenuItem();
		    	
		        return true;
			}	
		}).setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		// The submenu's own item is shown as an always-visible menu icon.
		item = toolsSubMenu.getItem();	
		item.setIcon(R.drawable.ab_ic_menu);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	/**
	 * Also reapplies the warning bar's visibility, which the hidden-bar setting controls.
	 */
	private void enablePagingAndShowTabs(){        
        viewPager.setPagingEnabled(true);
        tabStrip.setVisibility(View.VISIBLE);
        updateWarningVisibility();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceivers();
		
		stopScanner();
		if (loaderThread != null)
			loaderThread.quit();
		
		Log.d("test", "app backup destory");
        TransferServer.getInstance(this).stopServer();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_UP) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				// The hardware menu key opens the tools submenu by performing its item id.
				if (optionsMenu != null && toolsSubMenu != null) {
					optionsMenu.performIdentifierAction(toolsSubMenu.getItem().getItemId(), 0);
				}
				return true;
			case KeyEvent.KEYCODE_BACK:
				// Returning without calling super skips the default handling of the back key, so
				// the exit-ad dialog handles leaving.
				if (!DeviceCheck.shouldSkipExitAd()) {
					ExitAdDialog dialog = new ExitAdDialog(this);
					dialog.show();
					return false;
				}
				break;
			default:
				break;
			}
		}
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * Handle events of menu items
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle receives a wrapper that carries only the item id, which is enough to match
		// the home button; a handled item ends here.
		if (drawerToggle.onOptionsItemSelected(wrapMenuItem(item))) {
            return false;
        }
		AppBackupUtils.applyLanguage(this);
		
		switch (item.getItemId()) {
		case 1: // settings
			Intent intent = new Intent(this, SettingActivity.class);
			startActivity(intent);
			break;
		case 2: // sort
			reloadCurrentList();

			break;
		// Search needs nothing here; its action view and expand listener handle it.
		case 8: // search
			break;

		case 6: // help

			showHelpDialog();
			break;

		case 5: // rate us
			RateUsHelper.showRateUsDialog(this);
			break;
            case 4: // feedback
                AppBackupUtils.confirmSendDebugInfo(this, "");
                break;
		case 10: // pick an apk
			openApkPicker();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Asks any content picker for an APK file under request code 100.
	 */
	private void openApkPicker() {
	    Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT,null);
	    fileIntent.setType("application/vnd.android.package-archive");
	    startActivityForResult(fileIntent, 100);
	}

	/**
	 * Wraps an item in a MenuItem that forwards only getItemId; every other getter returns null,
	 * false or 0 and every setter returns null, so only id checks give meaningful results.
	 */
	private MenuItem wrapMenuItem(final MenuItem item) {
		return new MenuItem() {
	        @Override
	        public int getItemId() {
	            return item.getItemId();
	        }

	        @Override
	        public MenuItem setEnabled(final boolean enabled) {
	            return null;
	        }

	        @Override
	        public boolean isEnabled() {
	            return true;
	        }

	        @Override
	        public MenuItem setTitle(final CharSequence title) {
	            return null;
	        }

	        @Override
	        public MenuItem setTitle(final int title) {
	            return null;
	        }

	        @Override
	        public CharSequence getTitle() {
	            return null;
	        }

                @Override
                public MenuItem setTitleCondensed(CharSequence charSequence) {
                    return null;
                }

                @Override
                public CharSequence getTitleCondensed() {
                    return null;
                }

	        @Override
	        public MenuItem setIcon(final Drawable icon) {
	            return null;
	        }

	        @Override
	        public MenuItem setIcon(final int iconResId) {
	            return null;
	        }

	        @Override
	        public Drawable getIcon() {
	            return null;
	        }

	        @Override
	        public MenuItem setIntent(final Intent intent) {
	            return null;
	        }

	        @Override
	        public Intent getIntent() {
	            return null;
	        }

	        @Override
	        public MenuItem setShortcut(final char numericChar, final char alphaChar) {
	            return null;
	        }

	        @Override
	        public MenuItem setNumericShortcut(final char numericChar) {
	            return null;
	        }

	        @Override
	        public char getNumericShortcut() {
	            return 0;
	        }

	        @Override
	        public MenuItem setAlphabeticShortcut(final char alphaChar) {
	            return null;
	        }

	        @Override
	        public char getAlphabeticShortcut() {
	            return 0;
	        }

	        @Override
	        public MenuItem setCheckable(final boolean checkable) {
	            return null;
	        }

	        @Override
	        public boolean isCheckable() {
	            return false;
	        }

	        @Override
	        public MenuItem setChecked(final boolean checked) {
	            return null;
	        }

	        @Override
	        public boolean isChecked() {
	            return false;
	        }

	        @Override
	        public MenuItem setVisible(final boolean visible) {
	            return null;
	        }

	        @Override
	        public boolean isVisible() {
	            return false;
	        }

	        @Override
	        public SubMenu getSubMenu() {
	            return null;
	        }

	        @Override
	        public boolean hasSubMenu() {
	            return false;
	        }

	        @Override
	        public MenuItem setOnMenuItemClickListener(final MenuItem.OnMenuItemClickListener menuItemClickListener) {
	            return null;
	        }

	        @Override
	        public ContextMenu.ContextMenuInfo getMenuInfo() {
	            return null;
	        }

	        @Override
	        public void setShowAsAction(final int actionEnum) {
	        }

		@Override
		public MenuItem setShowAsActionFlags(int actionEnum) {
			return null;
		}

		@Override
		public MenuItem setActionView(int resId) {
			return null;
		}

		@Override
		public MenuItem setActionView(View view) {
			return null;
		}

		@Override
		public View getActionView() {
			return null;
		}

		@Override
		public MenuItem setActionProvider(ActionProvider actionProvider) {
			return null;
		}

		@Override
		public ActionProvider getActionProvider() {
			return null;
		}

		@Override
		public boolean expandActionView() {
			return false;
		}

		@Override
		public boolean collapseActionView() {
			return false;
		}

		@Override
		public boolean isActionViewExpanded() {
			return false;
		}

		@Override
		public MenuItem setOnActionExpandListener(MenuItem.OnActionExpandListener listener) {
		    return null;
		}

		@Override
		public int getOrder() {
			return 0;
		}

		@Override
		public int getGroupId() {
			return 0;
		}
        };
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		drawerToggle.syncState();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Hands the result to EasyPermissions, which calls onPermissionsGranted or
		// onPermissionsDenied on this activity.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		updateWarningVisibility();
		// Each return to this screen, such as back from the installer, starts the next queued
		// restore, so a batch is installed one app per resume.
		installNextPendingApp();
		
		if(installedLayout != null){
			installedLayout.refreshStorage();
		}

		if(archivedLayout != null){
			archivedLayout.refreshStorage();
		}
	}

	@Override
	public void onStart(){
		super.onStart();
	    // Analytics activity start and stop are paired in onStart and onStop.
	    EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop(){
		super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * The hidden-bar setting always wins; with empty text the bar is left as it is, since
	 * checkExternalStorage has already hidden it; otherwise it is shown.
	 */
	private void updateWarningVisibility() {
		if(SettingActivity.isWarningBarHidden(this)) {
			warningLayout.setVisibility(View.GONE);
		}
		else if(warningText.getText() == null ||
				warningText.getText().equals("")){

		}
		else {
			warningLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * On the first launch (count 1) the default path is validated unless the settings report a
	 * first run, in which case the fallback folder is set up. Later launches trim the saved path,
	 * validate it and check its volume. A false result means a dialog is open and its buttons, or
	 * the backup task's onFinished, continue startup.
	 */
	private boolean checkStorageSetup() {
		boolean ok = true;
		int openCount = getOpenCount();

		if (openCount == 1) {
			if(!SettingActivity.isFirstRun(this)){
				ok = validateBackupPaths();
			} else {
				fallbackBackupPath();
			}
		} else {
			trimBackupPathSuffix();
			ok = validateBackupPaths();
			
			checkBackupPath();
		}
		
		String path = SettingActivity.getBackupPath(this);
		AppBackupUtils.noOp(path);
		
		return ok;
	}
	
	/**
	 * Falls back to the primary volume when the saved path is excluded by the volume manager or
	 * lies on no known volume.
	 */
	private void checkBackupPath(){
		String path = SettingActivity.getBackupPath(this);
		VolumeManager manager = VolumeManagerFactory.getInstance(this);
		
		StorageUtils.findVolume(manager.getVolumes(), path);
		if(manager.isExcluded(path)){
			fallbackBackupPath();
			return;
		}
		
		StorageVolume volume = StorageUtils.findVolume(manager.getVolumes(), path);
		if(volume == null){
			fallbackBackupPath();
			return;
		}
	}

	/**
	 * Removes the part of the path from a colon up to the next slash. For example
	 * "/storage/sdcard1:extra/AppBackup" has its colon at 16, remain ":extra/AppBackup" has its
	 * slash at 6, and the result is "/storage/sdcard1/AppBackup". With no slash after the colon,
	 * only the prefix is kept. A colon at index 0 leaves the path unchanged.
	 */
	private void trimBackupPathSuffix(){
		String backupPath = SettingActivity.getBackupPath(this);
		int delim = backupPath.indexOf(":");
		if(delim > 0){
			String prefix = backupPath.substring(0, delim);
			String remain = backupPath.substring(delim);
			int end = remain.indexOf("/");
			if(end < 0){
				backupPath = prefix;
			} else if(end > 0){
				backupPath = prefix + remain.substring(end);
			}
			SettingActivity.setBackupPath(this, backupPath);
		}
	}

	/**
	 * Checks the default backup path, not the saved one; a path on no known volume passes.
	 */
	private boolean validateBackupPaths() {
		VolumeManager manager = VolumeManagerFactory.getInstance(this);
		String backupPath = SettingActivity.getDefaultBackupPath(this);

		StorageVolume volume = StorageUtils.findVolume(manager.getVolumes(), backupPath);
		if (volume == null) {
			return true;
		}

		boolean ok = true;
		// An unwritable path gets only the second dialog below: each dialog continues startup.
		if (!volume.isRemovable() && StorageUtils.isWritable(backupPath)) {
			StorageVolume v = manager.getPrimaryVolume();
			if (v != null) {
				if (v.isRemovable()) {
					showBackupPathDialog(backupPath, volume, v.getMountPoint(),
							R.string.change_backup_path_message, true);
					ok = false;
				}
			}
		}

		if (!StorageUtils.isWritable(backupPath)) {
			// The volume is disabled before the primary-volume lookup below; the later check still
			// excludes the same volume and any disabled one.
			volume.setEnabled(false);
		}

		if (!StorageUtils.isWritable(backupPath)) {
			StorageVolume v = manager.getPrimaryVolume();
			if (v != null && volume != v && v.isEnabled()) {
				showBackupPathDialog(backupPath, volume, v.getMountPoint(),
						R.string.change_backup_path_message_not_writable, false);
				// This dialog cannot be cancelled and offers only Yes, so startup continues only
				// through the backup task.
				ok = false;
			}
		}

		return ok;
	}

	/**
	 * Filters the visible tab; the layouts are null-checked because their fragments may not have
	 * attached yet.
	 */
	private void filterLists(String searchText) {
		if(currentTab == 0){
            if (installedLayout != null) {
                installedLayout.applyFilter(searchText);
            }
		} else {
            if(archivedLayout != null){
                archivedLayout.filterApks(searchText);
			}
		}
	}

	private void showWarningById(int titleId, int messageId) {
		showWarning(getString(titleId), getString(messageId));
	}

	/**
	 * Runs on the loader thread: action 1 loads the added package's details and reports them, and
	 * action 2 reports a removal by name.
	 */
	class PackageChangeTask implements Runnable {

		Context context;
		AppListCallback callback;
		int action;
		String packageName;
		
		public PackageChangeTask(Context c, int action, String pname, AppListCallback cb){
			this.context = c;
			this.callback = cb;
			this.action = action;
			this.packageName = pname;
		}
		@Override
		public void run() {
			switch(action){
			case 1:
				try {
					AppInfo appInfo = ApkUtils.getInstalledAppInfo(context,
							packageName, IconCache.getDefaultIcon(context));
					callback.onPackageAdded(appInfo);
				} catch (PackageManager.NameNotFoundException e) {

				} catch(OutOfMemoryError e){
					// When out of memory while loading the icon, the update is dropped after
					// requesting garbage collection.
					System.gc();
				}
				break;
			case 2:
				callback.onPackageRemoved(packageName);
				break;
			}
		}
		
	}

	public void startLoaderThread() {
		// A later call replaces the thread, so the earlier one is ended; its pending loads are
		// posted again below.
		if (loaderThread != null)
			loaderThread.quit();
		loaderThread = new HandlerThread("app loader");
		loaderThread.start();
		// Both loaders run one after the other on this single thread in posting order, so the
		// installed list is reported before the backup directory scan.
		loaderHandler = new Handler(loaderThread.getLooper());
		loaderHandler.post(new InstalledListLoader(this, this));
		loaderHandler.post(new ApkListLoader(this, this));
	}

	/**
	 * Loads all installed apps with the default icon and reports them through
	 * onInstalledAppsLoaded.
	 */
	class InstalledListLoader implements Runnable {
		Context context;
		AppListCallback callback;

		public InstalledListLoader(Context c, AppListCallback cb) {
			this.context = c;
			this.callback = cb;
		}

		@Override
		public void run() {
			List<AppInfo> list = ApkUtils
					.getInstalledAppList(context, IconCache.getDefaultIcon(context));
			callback.onInstalledAppsLoaded(list);
		}

	}

	class ApkListLoader implements Runnable {

		Context context;
		AppListCallback callback;

		public ApkListLoader(Context c, AppListCallback cb) {
			this.context = c;
			this.callback = cb;
		}

		@Override
		public void run() {
			// The backup path is read when the task runs, so a path saved before then is the one
			// scanned.
			List<AppInfo> apkList = ApkUtils.scanBackupDir(context,
					SettingActivity.getBackupPath(NewAppBackupActivity.this),
					IconCache.getDefaultIcon(context));
			callback.onArchivedAppsLoaded(apkList);
		}

	}

	public BroadcastReceiver packageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
				// The package name is the URI's scheme-specific part: "package:com.example.app"
				// gives "com.example.app".
				String packageName = intent.getData()
						.getEncodedSchemeSpecificPart();

				if (loaderHandler != null) {
					// Posting to the loader thread keeps package updates ordered after any list
					// load already queued there.
					loaderHandler.post(new PackageChangeTask(context, 1, packageName, NewAppBackupActivity.this));
				}
			} else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
				String packageName = intent.getData()
						.getEncodedSchemeSpecificPart();
				loaderHandler.post(new PackageChangeTask(context, 2, packageName, NewAppBackupActivity.this));
			} else if(intent.getAction().equals("mobi.infolife.appbackup.action.RELOAD_INSTALLED_APP_LIST")){
				// Reload of the installed list happens only once its layout exists.
				if(installedLayout != null){
					installedLayout.showLoading();
					loaderHandler.post(new InstalledListLoader(NewAppBackupActivity.this, NewAppBackupActivity.this));
				}
			} else if(intent.getAction().equals("mobi.infolife.appbackup.action.RELOAD_ARCHIVED_APP_LIST")
					|| intent.getAction().equals("mobi.infolife.appbackup.action.AUTO_BACKUP_DONE")){
				reloadArchived();
			
			} else if(intent.getAction().equals("mobi.infolife.appbackup.action.RELOAD_ALL_APP_LIST")){
			    	//refresh the list ui
				reloadAllLists();
		        }
		}
		
		// Rechecks the storage warning, shows the loading state, and rescans the backup directory
		// and then reloads the installed list on the loader thread.
		private void reloadArchived(){
			if(archivedLayout != null){
				checkExternalStorage();
				archivedLayout.showLoading();
				loaderHandler.post(new ApkListLoader(NewAppBackupActivity.this, NewAppBackupActivity.this));
				loaderHandler.post(new InstalledListLoader(NewAppBackupActivity.this, NewAppBackupActivity.this));
			}
		}
	};
	
	public void registerReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction("mobi.infolife.appbackup.action.AUTO_BACKUP_DONE");
		
		// Package add and remove broadcasts carry a "package:" URI, so this filter needs that data
		// scheme.
		filter.addDataScheme("package");
		registerReceiver(packageReceiver, filter);
		
		// A filter with a data scheme does not match intents that carry no data, so the app's own
		// reload actions get a second filter without one; the same receiver serves both.
		filter = new IntentFilter();
		filter.addAction("mobi.infolife.appbackup.action.RELOAD_INSTALLED_APP_LIST");
		filter.addAction("mobi.infolife.appbackup.action.RELOAD_ARCHIVED_APP_LIST");
		filter.addAction("mobi.infolife.appbackup.action.RELOAD_ALL_APP_LIST");
		
		registerReceiver(packageReceiver, filter);
	}

	/**
	 * The field is cleared after unregistering; an exception, for example from a receiver that is
	 * not registered, is ignored.
	 */
	public void unregisterReceivers() {
		if(packageReceiver != null){
			try{
				unregisterReceiver(packageReceiver);
				packageReceiver = null;
			}catch(Exception e){
			
			}
		}
	}

	/**
	 * Loading starts here only when the storage setup needed no dialog.
	 */
	private void onStorageReady() {
		if(checkStorageSetup()){
			startWifiTransfer();
		}
	}

	/**
	 * Despite the menu label, this opens the sort dialog of the visible tab's layout.
	 */
	private void reloadCurrentList() {
		if(currentTab == 0 && installedLayout != null){
			installedLayout.showSortDialog();
		}

		if(currentTab == 1 && archivedLayout != null){
			archivedLayout.showSortDialog();
		}
	}

	@Override
	public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
		// Counts the denial and continues with whatever storage access exists; see
		// checkPermissionsAndLoad for the two-denial limit.
		SettingActivity.setPermissionTime(this, SettingActivity.getPermissionTime(this) + 1);
		onStorageReady();
		Toast.makeText(this, R.string.please_grant_permission, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
		onStorageReady();
	}

	/**
	 * Two pages, one per title; each page is an AppTabFragment made for its position.
	 */
	class TabPagerAdapter extends FragmentPagerAdapter {
		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return pageTitles[position];
		}

		@Override
		public int getCount() {
			return pageTitles.length;
		}

		@Override
		public Fragment getItem(int position) {
			return AppTabFragment.newInstance(position);
		}
	}

    @Override
    public void onRestoreRequested(List<AppInfo> items) {
		// A new request replaces any queue still waiting; the first app starts at once and the
		// rest follow on later resumes.
		pendingInstalls.clear();
        int size = items.size();
        for (int i = 0; i < size; i++) {
        	pendingInstalls.add(items.get(i));
		}
		installNextPendingApp();
    }

    /**
     * Takes and installs only the head of the queue; an empty queue does nothing.
     */
    private void installNextPendingApp() {
    	if(pendingInstalls.size() > 0){
    		ApkUtils.installOrOpen(this, pendingInstalls.remove(0));
    	}
	}

    @Override
    public void onFinished() {
        startWifiTransfer();
    }

    /**
     * This is called from the loader thread. The layout is touched only on the UI thread. It is
     * synchronized with setInstalledLayout, so the list is either shown or left pending for it.
     */
    @Override
    public synchronized void onInstalledAppsLoaded(final List<AppInfo> apps) {
        if (installedLayout != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    installedLayout.setApps(apps);
                    if(loaderHandler != null){
                    	// After the list is shown, RefreshInstalledTask is queued on the loader
                    	// thread.
                    	loaderHandler.post(new RefreshInstalledTask());
                    }
                }
            });
        } else {
            //The layout is not attached yet; setInstalledLayout delivers the list later
            installedPending = true;
            pendingInstalledApps = apps;
        }
    }

    /**
     * Same rules as onInstalledAppsLoaded: it is called from the loader thread, and the layout is
     * touched only on the UI thread.
     */
    @Override
    public synchronized void onArchivedAppsLoaded(final List<AppInfo> apps) {
        if (archivedLayout != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    archivedLayout.setApks(apps);
                }
            });
        } else {
            //The layout is not attached yet; setArchivedLayout delivers the list later
            archivedPending = true;
            pendingArchivedApps = apps;
        }
    }

    @Override
    public void onPackageAdded(final AppInfo appInfo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (installedLayout != null) {
                    installedLayout.updateApp(appInfo);
                }
                if (archivedLayout != null) {
                    archivedLayout.markInstalled(appInfo);
                }
            }
        });
    }

	@Override
	public void onPackageRemoved(final String packageName) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (installedLayout != null) {
					installedLayout.removePackage(packageName);
				}
				if (archivedLayout != null) {
					archivedLayout.unmarkInstalled(packageName);
				}
			}
		});
	}

    @Override
    public void onRefreshRequested() {
        SettingActivity.reloadAllAppList(this);
    }

    /**
     * Can be called from any thread, for example the transfer listener: the loading state is
     * posted to the UI thread and the scan to the loader thread; before a loader thread exists, no
     * scan is queued.
     */
    @Override
    public void reloadArchivedList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (archivedLayout != null) {
                    archivedLayout.showLoading();
                }
            }
        });
        if (loaderHandler != null) {
            loaderHandler.post(new ApkListLoader(this, this));
        }
    }

    /**
     * Also reloads the banner for the visible tab before queueing both list loads.
     */
    @Override
    public void reloadAllLists() {
        //refresh the list ui
        adLoader = new AdLoadMaster(self, this);
        if(currentTab == 0){
			adLoader.loadAd("AppTopBanner", new TopAdView(self));
		} else {
			adLoader.loadAd("ArchiveTopBanner", new TopAdView(self));
		}
        if (loaderHandler != null) {
            loaderHandler.post(new InstalledListLoader(this, this));
            loaderHandler.post(new ApkListLoader(this, this));
        }
    }

    public void notifyTabChanged(int tab, int previousTab) {
        if(pageTitles.length <= tab){
            return;
        }

        // Posted, not run at once: a call made while the pager is measured would rebuild the
        // strip inside that pass, and its layout request would be lost.
        tabStrip.post(new Runnable() {
            @Override
            public void run() {
                tabStrip.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onSelectionCountChanged(int tab, int selected, int total) {
        // Counts of a tab at or beyond the number of pages are ignored.
        if(pageTitles.length <= tab){
            return;
        }

        tabStrip.post(new Runnable() {
            @Override
            public void run() {
                tabStrip.notifyDataSetChanged();
            }
        });
    }

	@Override
	public void onTabClick(int tab) {

	}

	@Override
  public void onRefresh(){
		if(loaderHandler != null){
			loaderHandler.post(new RefreshInstalledTask());
		}
  }

	/**
	 * A cancelled backup may still have written files, so the archive is rescanned.
	 */
	@Override
	public void onTaskCancelled() {
		reloadArchivedList();
	}

	@Override
	public void onBackupFinished() {
		reloadArchivedList();
		onRefresh();
	}

	/**
	 * Runs backupAll on the loader thread and then refreshList on the UI thread; the layout is
	 * read again when the UI runnable runs.
	 */
	class RefreshInstalledTask implements Runnable{

		@Override
		public void run() {
			if(installedLayout != null){
				installedLayout.backupAll();

				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						installedLayout.refreshList();
					}});
			}
		}
		
	}

	/**
	 * Simple alert whose only button just closes it.
	 */
	private void showAlertDialog(CharSequence title, CharSequence msg){
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(title);
		dialogBuilder.setMessage(msg);
    dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
    dialogBuilder.setPositiveButton(R.string.got_it,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                        int whichButton) {
                }

            });

	    dialogBuilder.show();
	}

	/**
	 * The bar shows only the title; tapping it opens the full message. Each call replaces the
	 * click listener, so the latest warning is the one shown.
	 */
	private void showWarning(final CharSequence title, final CharSequence msg) {
      warningText.setText(title);
      if (SettingActivity.isWarningBarHidden(this)) {
          warningLayout.setVisibility(View.GONE);
      } else {
          warningLayout.setVisibility(View.VISIBLE);
      }
      warningLayout.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              showAlertDialog(title, msg);
          }
      });

      // Because onCreate increments before this runs, the first launch sees 1 and shows the dialog
      // at once.
      if (getOpenCount() == 1) { //on the first launch show the dialog right away
          showAlertDialog(title, msg);
      }
	}

	/**
	 * Called by the drawer toggle; before the menu exists it does nothing.
	 */
	private void setMenuItemsVisible(boolean visible){
		if(optionsMenu == null){
			return;
		}

		// search item and tools submenu
		optionsMenu.findItem(8).setVisible(visible);
		optionsMenu.findItem(7).setVisible(visible);
	}

	private void showHelpDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_help);
		builder.setMessage(R.string.help_content);
    builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                            int which) {
            }
        });

		builder.show();
	}

	public synchronized void setArchivedLayout(ArchivedLayout layout) {
		archivedLayout = layout;
		// Callbacks are set before the replay so the layout can report back while the list is
		// applied.
		archivedLayout.setCallbacks(this);
		// The list is replayed through onArchivedAppsLoaded now that the layout exists, and then the
		// pending state is cleared.
		if (archivedPending && pendingArchivedApps != null) {
			onArchivedAppsLoaded(pendingArchivedApps);
			archivedPending = false;
			pendingArchivedApps = null;
		}
	}

	public synchronized void setInstalledLayout(InstalledLayout layout) {
		installedLayout = layout;
		installedLayout.setCallbacks(this);

		// Tab 0 is shown first, so its banner is requested as soon as its layout attaches.
		adLoader = new AdLoadMaster(this, this);
		adLoader.loadAd("AppTopBanner", new TopAdView(this));
		// The list is replayed through onInstalledAppsLoaded now that the layout exists, and then the
		// pending state is cleared.
		if (installedPending && pendingInstalledApps != null) {
			// Java monitors are reentrant, so calling the synchronized callback from this
			// synchronized method does not block.
			onInstalledAppsLoaded(pendingInstalledApps);
			installedPending = false;
			pendingInstalledApps = null;
		}
	}

	/**
	 * Creates the directory if it is missing and checks it is writable; only then is it saved as
	 * the backup path, so a false result leaves the setting unchanged.
	 */
	private boolean ensureBackupDirectory(String path) {
		boolean success = true;
		File file = new File(path);

		if (!file.exists()) {
			success = file.mkdirs();
		}
		if (success) {
			success = StorageUtils.isWritable(path);
		}
		if (success) {
			SettingActivity.setBackupPath(NewAppBackupActivity.this, path);
		}
		return success;
	}

	private void showBackupPathDialog(final String path, final StorageVolume volume,
			               String mountPoint, int messageId, boolean quitIfCancel) {
		// If the user chose Never, the optional dialog is skipped and startup continues at once.
		if (!SettingActivity.shouldAskChangeBackupPath(this) && quitIfCancel) {
			startWifiTransfer();
			return;
		}

		// The part of the path below the current volume's mount point is joined onto the other
		// mount point.
		final String newPath = AppBackupUtils.joinPath(mountPoint,
				AppBackupUtils.getRelativePath(path, volume.getMountPoint()));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.change_backup_path_title);
		builder.setMessage(getString(messageId, path, newPath));

        builder.setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                    int whichButton) {
                // The new path is saved before the task runs; the task's completion calls
                // onFinished, which restarts loading.
                SettingActivity.setBackupPath(NewAppBackupActivity.this, newPath);
				BackupTask backupTask = new BackupTask(NewAppBackupActivity.this, path, newPath, false);
				backupTask.setListener(NewAppBackupActivity.this);
				backupTask.executeOnExecutor(MyApplication.getExecutor());
            }
        });

        // Only the optional dialog offers No and Never, and both continue startup; Never also
        // stops future prompts.
        if (quitIfCancel) {
        	builder.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog,
        				int whichButton) {
	                 	startWifiTransfer();
	                }
        	});

        	builder.setNegativeButton(R.string.never, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog,
        				int whichButton) {
        			SettingActivity.disableAskChangeBackupPath(NewAppBackupActivity.this);
        			startWifiTransfer();
        		}
        	});
        }

        // The optional dialog can be cancelled, which continues nothing; the mandatory one cannot.
        builder.setCancelable(quitIfCancel);

        builder.show();
	}
}

/*
 * Shows every installed app with a checkbox so the user can edit a stored list of package names.
 * loadApps runs LoadAppsTask on the shared executor. That task loads the installed apps, marks
 * those already in AppUtils' saved list, and on the UI thread builds an adapter over a copy of the
 * list. Tapping a row flips its checkbox, highlight bar and AppInfo selected flag, and the search
 * field filters the adapter. OK saves through AppUtils.saveAppList and finishes; Cancel and Up
 * finish without saving. adapter and installedApps stay null until the task completes, which is
 * why the listeners check adapter first.
 */
package mobi.renrodor.appbackup;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import mobi.renrodor.common.app.ApkUtils;
import mobi.renrodor.common.app.AppInfo;
import mobi.renrodor.common.app.AppUtils;
import mobi.elrora.appbackuppro.R;

public class BlackListActivity extends AppCompatActivity {
	private Context context;
	private ListView listView;
	private LinearLayout okButton, cancelButton;
	private ProgressBar progressBar;
	private SearchView searchView;
	private AppListAdapter adapter;
	private List<AppInfo> installedApps = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// context is stored for the anonymous listeners and the background task, which use it
		// instead of this.
		context = this;
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.black_list_layout);
		okButton = (LinearLayout) findViewById(R.id.blacklist_ok_button);
		cancelButton = (LinearLayout) findViewById(R.id.blacklist_cancel_button);
		listView = (ListView) findViewById(R.id.ignore_list_view);
		progressBar = (ProgressBar) findViewById(R.id.ignore_loading_progressBar);
		// Loading starts before the listeners are attached; the list stays empty and adapter stays
		// null until onPostExecute.
		loadApps();

		// The search view is built here so onCreateOptionsMenu can attach it as an action view. It
		// uses the action bar's themed context so it matches the bar's styling.
		searchView = new SearchView(getSupportActionBar().getThemedContext());
		searchView.setQueryHint(getResources().getString(R.string.search_tip));
		searchView.setMaxWidth(1200);

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Until loading finishes, adapter is null and OK does nothing. installedApps holds
				// every installed app, and the per-item selected flag carries the choice.
				if (null != adapter) {
					AppUtils.saveAppList(context, installedApps);
					adapter.notifyDataSetChanged();
					finish();
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning false leaves submit to the SearchView's default handling; filtering
				// already happens on each keystroke.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				if(adapter!= null) {
					adapter.filter(newText);
				}
				return false;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				LinearLayout selectedBar = (LinearLayout) v.findViewById(R.id.blacklist_selectedBar);
				CheckBox appCheckBox = (CheckBox) v.findViewById(R.id.blacklist_app_checkbox);
				// The new state is the inverse of the checkbox's current one: an unchecked row
				// becomes checked, selected and highlighted.
				boolean selected = !appCheckBox.isChecked();
				appCheckBox.setChecked(selected);
				// getItem indexes the adapter's possibly filtered copy. That copy holds the same
				// AppInfo objects as installedApps, so the flag set here is what OK saves.
				AppInfo selectedApp = (AppInfo) adapter.getItem(pos);
				selectedApp.setSelected(selected);
				selectedBar.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuItem searchItem = menu.add(R.string.search).setIcon(R.drawable.ab_ic_search)
				.setActionView(searchView);
		MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				// While search is expanded, the action bar icon is swapped for this drawable.
				getSupportActionBar().setIcon(R.drawable.pic_diaphaneity_rectangle);
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Reset the search to nothing
				if (null != adapter) {
					adapter.filter("");
				}
				return true;
			}
		});
		// The search icon always shows in the action bar and expands into the field when tapped.
		searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Up closes the screen without saving, just like Cancel.
			case android.R.id.home:
				finish();
		}
		return super.onOptionsItemSelected(item);
	}

	private void loadApps() {
		new LoadAppsTask().executeOnExecutor(MyApplication.getExecutor());
	}

	private void setupAdapter(List<AppInfo> applist) {
		// The adapter filters its own copy, so installedApps keeps every app for OK to save.
		adapter = new AppListAdapter(context, new ArrayList<AppInfo>(applist), R.layout.black_list_item, 0);
		listView.setAdapter(adapter);
		// Items are sorted after the adapter is attached to the list.
		adapter.sortItems();
	}

	class LoadAppsTask extends AsyncTask<Void, Void, List<AppInfo>> {
		@Override
    	protected void onPreExecute(){
    	}

		@Override
		protected List<AppInfo> doInBackground(Void... params) {
			// Runs off the UI thread and assigns installedApps as a side effect. Apps whose package
			// name is in the stored list are marked selected.
			installedApps = ApkUtils.getInstalledAppList(context, IconCache.getDefaultIcon(context));
			
			// Each app whose package name appears in the saved list starts out selected.
			List<String> savedPackages = AppUtils.loadAppList(context);
			for (AppInfo appInfo: installedApps) {
				if (savedPackages.contains(appInfo.getPackageName())) {
					appInfo.setSelected(true);
				}
			}
			return installedApps;
		}

		@Override
		protected void onPostExecute(List<AppInfo> result) {
			// Runs on the UI thread, so it can set adapter and touch the views here.
			setupAdapter(result);
			progressBar.setVisibility(View.GONE);
		}
    }
}

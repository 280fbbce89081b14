/*
 * Settings screen backed by the default SharedPreferences, together with static getters and
 * setters that other code uses to read and write the same keys without opening the screen.
 * onCreate finds preferences by key and attaches click handlers for editing the backup path,
 * showing system apps, clearing the cache, the about dialog, the pro upgrade, choosing a language
 * and auto backup of apps. Results from the backup-path editor come back through onActivityResult,
 * which refreshes the path summary before offering the result to the billing helper. The screen
 * and the static accessors share string keys, so renaming a key means changing it in both places
 * and in the preference XML.
 */
package mobi.renrodor.appbackup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;

import com.lb.action_bar_preference_activity_library.ActionBarPreferenceActivity;

import billing.iab.helper.DeviceCheck;
import billing.iab.helper.DeviceCheckResult;
import mobi.renrodor.common.app.ApkUtils;
import mobi.renrodor.common.app.AppUtils;
import mobi.elrora.appbackuppro.R;

public class SettingActivity extends ActionBarPreferenceActivity {

	/**
	 * Set to this activity in onCreate; the click listeners and onResume use it as their Context.
	 */
	Context context;

	private CheckBoxPreference autoBackupAppsPref;
	Preference backupPathPref;
	boolean iapEnabled;
	DeviceCheck iabHelper;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs for every result, so the summary picks up a path changed in EditBackupPathActivity
		// (started with request code 0) before the billing helper sees the result.
		backupPathPref.setSummary(getBackupPath(this));
		Log.d("IAP", "onActivityResult(" + requestCode + "," + resultCode + ","
				+ data);
		try {
			// The billing helper gets the first chance at the result; only results it does not
			// claim go to the default handling.
			if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				Log.d("IAP", "onActivityResult handled by IABUtil.");
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppBackupUtils.applyLanguage(this);

	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getToolbar().setTitle(R.string.menu_setting);
		// defines title text color
		getToolbar().setTitleTextColor(getResources().getColor(mobi.renrodor.advertise.R.color.white));
		// defines home button as back icon
		getToolbar().setNavigationIcon(R.drawable.icon_back);

		context = this;

		// findPreference returns null for a key missing from R.xml.setting, so each key looked up
		// here must exist there.
		backupPathPref = findPreference("setting_set_backup_path");
		backupPathPref.setSummary(getBackupPath(this));
		backupPathPref
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(SettingActivity.this,
								EditBackupPathActivity.class);
						startActivityForResult(intent, 0);
						// The new path is not read here but in onActivityResult, once the editor
						// returns.
						return false;
					}

				});

		CheckBoxPreference showSystemAppsCheckbox = (CheckBoxPreference) findPreference("setting_show_system_apps");
		showSystemAppsCheckbox
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Showing or hiding system apps changes what the installed list should
						// contain, so a broadcast asks receivers to reload it; the checkbox value
						// itself is saved by the preference.
						Intent intent = new Intent(
								"mobi.infolife.appbackup.action.RELOAD_INSTALLED_APP_LIST");
						sendBroadcast(intent);
						return false;
					}
				});

		findPreference("setting_about").setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						showAboutDialog();
						return false;
					}
				});

		findPreference("setting_clear_cache").setOnPreferenceClickListener(
				new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								SettingActivity.this);
						builder.setTitle(R.string.setting_title_clear_cache);
						builder.setMessage(R.string.clear_cache_confirm);
						builder.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										// Only the Yes button clears anything; the No handler is
										// empty, so that button just closes the dialog.
										SettingActivity.reloadAllAppList(SettingActivity.this);
									}
								});

						builder.setNegativeButton(R.string.no,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
									}
								});
						builder.show();
						return false;
					}
				});

		// In the pro version the upgrade entry stays on screen but disabled; otherwise a click
		// opens the store page for AppConstants.packageName.
		if (!DeviceCheck.isProVersion()) {
			findPreference("setting_get_pro")
					.setOnPreferenceClickListener(
							new OnPreferenceClickListener() {
								@Override
								public boolean onPreferenceClick(
										Preference preference) {
									AppBackupUtils.openStorePage(
											SettingActivity.this,
											AppConstants.packageName);
									return false;
								}

							});
		} else {
			findPreference("setting_get_pro").setEnabled(false);
		}
		// onActivityResult calls iabHelper, so the helper is created here during onCreate.
		initIapHelper();

		setupLanguagePref();

		setupAutoBackupAppsPref();
	}

	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Only the home/back item closes the screen, yet true is returned for every item, so none
		// is passed on to the superclass.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Pairs with setupAutoBackupAppsPref: if the user comes back from BlackListActivity with
		// the app list still empty, the box is unchecked again (setChecked also saves the value),
		// so it stays checked only while the list has entries.
		if (AppUtils.loadAppList(context).size() == 0) {
			if (autoBackupAppsPref != null && autoBackupAppsPref.isChecked()) {
				autoBackupAppsPref.setChecked(false);
			}
		}
	}

	@Override
	protected int getPreferencesXmlId() {
		return R.xml.setting;
	}

	/**
	 * Whether billing setup succeeded arrives later through the listener, which stores it in
	 * iapEnabled, not as a return value.
	 */
	public void initIapHelper() {
		try {
			String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
			iabHelper = new DeviceCheck(this, base64EncodedPublicKey);
			iabHelper.setListener(new DeviceCheck.Listener() {
				@Override
				public void onResult(DeviceCheckResult result) {
					if (result.isSuccess()) {
						Log.d("IAP", "iap enabled");
						iapEnabled = true;
					} else {
						Log.d("IAP", "iap not enabled");
						iapEnabled = false;
					}
				}
			});
		} catch (Exception e) {
		}
	}

	private void setupAutoBackupAppsPref() {
		autoBackupAppsPref = (CheckBoxPreference) findPreference("setting_auto_backup_apps");
		autoBackupAppsPref
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// A CheckBoxPreference toggles itself before its click listener runs, so
						// isChecked() is the new value; turning it on with an empty app list sends
						// the user to BlackListActivity to pick apps.
						if (autoBackupAppsPref.isChecked()
								&& AppUtils.loadAppList(context).size() == 0) {
							startActivity(new Intent(context,
									BlackListActivity.class));
						}
						return false;
					}
				});
	}

	private void setupLanguagePref() {
		findPreference("setting_language").setOnPreferenceClickListener(
				new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {

						// The two arrays are parallel: entry i of iso_languages is the stored code
						// for label i of languages, so they need the same length and order; label
						// 0 is replaced by the auto-select text.
						final CharSequence[] languages_values = context
								.getResources().getStringArray(
										R.array.iso_languages);
						final CharSequence[] language_options = context
								.getResources().getStringArray(
										R.array.languages);
						language_options[0] = context.getResources().getString(
								R.string.auto_select_language);

						String language = getLanguage(context);
						// Falls back to entry 0 when the stored language (default "auto") matches
						// no code; if a code appears twice, the last match wins.
						int selected_index = 0;
						for (int i = 0; i < languages_values.length; i++) {
							if (TextUtils.equals(languages_values[i], language)) {
								selected_index = i;
							}
						}

						AlertDialog.Builder alertDialog = new AlertDialog.Builder(
								context);
						alertDialog.setSingleChoiceItems(language_options,
								selected_index,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										CharSequence language_value = languages_values[which];
										Log.d("Locale", "selected: " + which
												+ ", language: " + language_value);
										// setLanguage uses commit, which writes synchronously, so
										// the choice is saved before the restart below.
										setLanguage(context,
												language_value.toString());
										dialog.dismiss();
										// restart the app so the new language is applied
										Intent restartIntent = getBaseContext()
												.getPackageManager()
												.getLaunchIntentForPackage(
														getBaseContext()
																.getPackageName());
										// The launch activity is started before this screen
										// finishes and killApp is called, so the app comes back up
										// with the saved language applied.
										restartIntent
												.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(restartIntent);
										finish();
										AppBackupUtils.killApp(context);
									}
								});

						alertDialog.show();

						return false;
					}
				});
	}

	private void showAboutDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.menu_about));
			// about_content_new is a format string filled with the app name and the version from
			// AppBackupUtils.getAppVersion.
			builder.setMessage(getString(
					R.string.about_content_new,
					getString(mobi.renrodor.advertise.R.string.app_name),
					AppBackupUtils.getAppVersion(this)));
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

						}
					});
			builder.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the saved path; when none is saved, falls back to
	 * AppBackupUtils.getBackupDirectory(context).
	 */
	public static String getBackupPath(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getString("setting_backup_path",
				AppBackupUtils.getBackupDirectory(context));
	}

	/**
	 * Same key as getBackupPath but a different fallback, AppBackupUtils.getBackupPath(); the two
	 * differ only while no path has been saved.
	 */
	public static String getDefaultBackupPath(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getString("setting_backup_path",
				AppBackupUtils.getBackupPath());
	}

	/**
	 * Each getter from here on reads the default SharedPreferences and returns the given default
	 * when the key is absent.
	 */
	public static boolean isAutoBackupEnabled(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getBoolean("setting_auto_backup", false);
	}

	public static boolean isAutoBackupAppsEnabled(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getBoolean("setting_auto_backup_apps", false);
	}

	public static boolean isAutoBackupNotifyEnabled(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getBoolean("setting_auto_backup_notify", false);
	}

	public static int getArchivedAppListSortType(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getInt("archived_app_list_sort_type", 0);
	}

	public static boolean shouldOverrideOldVersion(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Defaults to true, so old versions are overridden unless the user has turned this off.
		return (sp.getBoolean("setting_override_old_version", true));
	}

	public static String getLanguage(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getString("setting_language", "auto");
	}

	public static int getPermissionTime(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getInt("permission_time", 0);
	}

	public static int getMaxVersionsToKeep(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Stored as a string, so "3" parses to 3; a missing key gives 1, and text that is not a
		// number throws NumberFormatException.
		return Integer.parseInt(sp.getString(
				"setting_max_versions_to_keep", "1"));
	}

	public static boolean shouldAskChangeBackupPath(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return (sp.getBoolean("setting_should_ask_user_to_change_backup_path",
				true));
	}

	public static int getInstalledAppListSortType(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getInt("installed_app_list_sort_type", 0);
	}

	public static boolean isAvScanEnabled(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Any positive flag enables scanning; a missing key counts as 1, so scanning is on until 0
		// or less is stored.
		int scan_flag = sp.getInt("av_scan_flag", 1);
		if (scan_flag > 0) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isWarningBarHidden(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return (sp.getBoolean("setting_hide_warning_bar", false));
	}

	public static boolean isFirstRun(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Has a side effect: the first call on a fresh install returns true and writes
		// running_flag, so every later call returns false and only one caller ever sees true.
		boolean isFirstRun = !sp.contains("running_flag");
		if (isFirstRun) {
			sp.edit().putBoolean("running_flag", true).commit();
		}
		return isFirstRun;
	}

	public static boolean isShowSystemApps(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return (sp.getBoolean("setting_show_system_apps", false));
	}

	public static boolean isShowStorageUsage(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return (sp.getBoolean("setting_show_storage_usage", false));
	}

	public static String getWhiteList(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getString("white_list", "");
	}

	/**
	 * Like the other setters except setPermissionTime, this uses commit, which writes
	 * synchronously before returning.
	 */
	public static void setBackupPath(Context context, String path) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		sp.edit().putString("setting_backup_path", path).commit();
	}

	public static void setLanguage(Context context, String language) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		sp.edit().putString("setting_language", language).commit();
	}

	public static void setArchivedAppListSortType(Context context, int value) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		sp.edit().putInt("archived_app_list_sort_type", value).commit();
	}

	public static void setInstalledAppListSortType(Context context, int value) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		sp.edit().putInt("installed_app_list_sort_type", value).commit();
	}

	public static void setWhiteList(Context context, String value) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		sp.edit().putString("white_list", value).commit();
	}

	/**
	 * Clears the app database through ApkUtils, passing it the default icon from IconCache, then
	 * broadcasts the reload-all action.
	 */
	public static void reloadAllAppList(Context context) {
		Bitmap defaultIcon = IconCache.getDefaultIcon(context);
		ApkUtils.clearDatabase(context, defaultIcon);
		Intent intent = new Intent("mobi.infolife.appbackup.action.RELOAD_ALL_APP_LIST");
		context.sendBroadcast(intent);
	}

	/**
	 * From here on shouldAskChangeBackupPath returns false until this key is written again.
	 */
	public static void disableAskChangeBackupPath(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		sp.edit()
				.putBoolean("setting_should_ask_user_to_change_backup_path",
						false).commit();
	}

	public static void setPermissionTime(Context context, int time) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// apply, unlike the commit used by the other setters, queues the write and returns at
		// once.
		sp.edit().putInt("permission_time", time).apply();
	}
}

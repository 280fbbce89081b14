/*
 * Callback surface through which tabs, loaders and package events all reach the one screen that
 * implements it: selection counts, restore requests, package add and remove, reload requests and
 * task completion.
 */
package mobi.renrodor.appbackup;

import java.util.List;

import mobi.renrodor.common.app.AppInfo;

/**
 * What the Backup and Restore tabs report to the main screen, and what its loaders hand back.
 */
public interface AppListCallback {

	void onRestoreRequested(List<AppInfo> items);

	void onInstalledAppsLoaded(List<AppInfo> apps);

	void onArchivedAppsLoaded(List<AppInfo> apps);

	void onPackageAdded(AppInfo appInfo);

	void onPackageRemoved(String packageName);

	void onRefreshRequested();

	void reloadArchivedList();

	void reloadAllLists();

	void onSelectionCountChanged(int tab, int selected, int total);

	void onRefresh();

	void onTaskCancelled();

	void onBackupFinished();
}

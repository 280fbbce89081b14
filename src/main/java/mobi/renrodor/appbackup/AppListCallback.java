package mobi.renrodor.appbackup;

import java.util.List;

import mobi.renrodor.common.app.AppInfo;

/**
 * What the Backup and Restore tabs report to the main screen, and what its loaders hand back.
 */
public interface AppListCallback {

	void onItemsLoaded(List<AppInfo> items);

	void onItemsUpdated(List<AppInfo> apps);

	void onItemsRemoved(List<AppInfo> apps);

	void onItemSelected(AppInfo appInfo);

	void onFilterChanged(String packageName);

	void onRefreshRequested();

	void reloadArchivedList();

	void onComplete();

	void onItemRangeChanged(int from, int to, int event);

	void onRefresh();

	void onTaskCancelled();

	void onBackupFinished();
}

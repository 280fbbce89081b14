/*
 * Caches app entries in a local SQLite table, each row holding one app's package, label, PNG icon
 * bytes, version, file path, size, modification time and an installed flag. Rows go in through
 * insert, either one at a time or inside a transaction from replaceAll and insertAll. They come
 * back out through loadByInstalled and loadForPackage, which both turn each cursor row into an
 * AppInfo with readRow. Installed and uninstalled rows share the one table, and loading one group
 * cross-checks the other group for the same package and version code.
 */
package mobi.renrodor.common.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class AppInfoCache extends SQLiteOpenHelper
{
	/**
	 * Shared instance created by the first getInstance call; it keeps the Context and default icon
	 * from that call.
	 */
	private static AppInfoCache	 instance         = null;
	/**
	 * Substituted in readRow when a stored icon blob is missing or does not decode.
	 */
	private Bitmap				 defaultIcon      = null;

	private AppInfoCache(Context ctx, Bitmap defaultIcon)
	{
		// Database version 3; a higher version runs onUpgrade, which discards every cached row.
		super(ctx, "app_info_cache", null, 3);
		this.defaultIcon = defaultIcon;
	}

	/**
	 * Later calls return the existing instance and ignore both arguments.
	 */
	public static AppInfoCache getInstance(Context ctx, Bitmap defaultIcon)
	{
		if (instance == null)
		{
			instance = new AppInfoCache(ctx, defaultIcon);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE app_info_cache" + " (" +
				"id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"package_name TEXT," +
				"app_name TEXT," +
				"app_icon BLOB," +
				"version_code INTEGER," +
				"version_name TEXT," +
				"path TEXT," +
				"size BIGINT," +
				"last_modified BIGINT," +
				"installed INTEGER" +
				")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// No migration: the table is dropped and rebuilt empty.
		db.execSQL("DROP TABLE IF EXISTS app_info_cache");
		onCreate(db);
	}

	public void clearAll()
	{
		getWritableDatabase().execSQL("DELETE FROM app_info_cache");
	}

	public void clearByInstalled(boolean installed)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		// The flag is stored as 1 or 0, so true deletes only installed rows and false only
		// uninstalled ones.
		String query = "DELETE FROM app_info_cache WHERE installed=" + (installed ? 1 : 0);
		db.setLockingEnabled(true);
		db.execSQL(query);
		db.setLockingEnabled(false);
	}

	public List<AppInfo> loadByInstalled(boolean installed)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		// Rows come back ordered by label ascending, since app_name holds the label written by
		// insert.
		Cursor cur = db.query("app_info_cache",
				new String[] { "package_name", "app_name", "app_icon", "version_code", "version_name", "path", "size", "last_modified" },
				"installed=" + (installed ? 1 : 0), null, null, null, "app_name ASC");

		List<AppInfo> items = new ArrayList<AppInfo>();
		// On an empty result the cursor already reports isAfterLast, so the loop never runs and an
		// empty list is returned.
		cur.moveToFirst();
		while (!cur.isAfterLast())
		{
			AppInfo ai = readRow(installed, cur);
			// readRow returns null when a column read throws; such rows are skipped instead of
			// failing the whole load.
			if (ai != null) items.add(ai);
			cur.moveToNext();
		}
		cur.close();

		// Runs after the cursor is closed and issues one extra query per item. An installed item
		// that also has an uninstalled row with the same package and version code is flagged
		// archived; an uninstalled item whose exact version is also installed is flagged marked.
		for(AppInfo ai : items)
		{
			if(installed)
			{
				if(hasUninstalledEntry(ai))
				{
					ai.setArchived(true);
				}
			}
			else
			{
				if(hasInstalledEntry(ai))
				{
					ai.setMarked(true);
				}
			}
		}

		return items;
	}

	public boolean insert(AppInfo item)
	{
		if (item == null)
		{
			return false;
		}
		// Any exception while building or inserting the row is caught and reported as false.
		try
		{
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("package_name", item.getPackageName());
			cv.put("app_name", item.getLabel());
			// Stored as PNG bytes and decoded again by readRow.
			cv.put("app_icon", AppUtils.bitmapToPngBytes(item.getIconData()));
			cv.put("version_code", item.getVersionCode());
			cv.put("version_name", item.getVersionName());
			cv.put("path", item.getFilePath());
			cv.put("size", item.getSize());
			cv.put("last_modified", item.getLastModified());
			// The flag comes from the item itself, not from any caller argument.
			cv.put("installed", item.isInstalled() ? 1 : 0);
			db.insert("app_info_cache", null, cv);
		}
		catch (Exception ex)
		{
			return false;
		}
		return true;
	}

	public boolean hasInstalledEntry(AppInfo item)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		// Matches package name (bound as an argument), installed=1 and the exact version code;
		// only whether any row exists matters.
		Cursor cur = db.query("app_info_cache",
				null,
				"package_name=? AND installed=1 AND version_code=" + item.getVersionCode(),
				new String[] { item.getPackageName() },
				null, null, null);
		boolean result = cur.getCount() > 0;
		cur.close();
		return result;
	}

	public boolean hasUninstalledEntry(AppInfo item)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		// Same test against uninstalled rows; loadByInstalled uses it to flag installed items as
		// archived.
		Cursor cur = db.query("app_info_cache",
				null,
				"package_name=? AND installed=0 AND version_code=" + item.getVersionCode(),
				new String[] { item.getPackageName() },
				null, null, null);
		boolean result = cur.getCount() > 0;
		cur.close();
		return result;
	}
	
	public void remove(AppInfo appInfo)
	{
		if(appInfo == null) return;
		SQLiteDatabase db = this.getWritableDatabase();
		// Deletes every row matching all four values, so other versions or the other flag of the
		// same package stay.
		db.execSQL("DELETE FROM app_info_cache WHERE package_name=? AND version_code=? AND version_name=? AND installed=?", new Object[]{appInfo.getPackageName(), appInfo.getVersionCode(), appInfo.getVersionName(), appInfo.isInstalled()});
	}

	// Drops all cached rows with the given installed flag, then inserts the items
	public void replaceAll(List<AppInfo> items, boolean installed)
	{
		// A null list leaves the cache untouched, including the rows that would otherwise be
		// cleared.
		if (items == null) return;
		clearByInstalled(installed);
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		try
		{
			// insert catches its own exceptions, so a bad item is skipped and the remaining rows
			// still commit together.
			for (AppInfo ai : items)
			{
				insert(ai);
			}
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}

	/**
	 * Appends in one transaction without clearing, so calling it twice with the same items stores
	 * duplicate rows.
	 */
	public void insertAll(List<AppInfo> items, boolean installed)
	{
		if (items == null) return;
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		try
		{
			for (AppInfo ai : items)
			{
				insert(ai);
			}
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}

	/**
	 * Every column is read before the AppInfo is built, so an exception from the cursor leaves ai
	 * null. The installed column is not among the selected ones, so the caller passes the flag it
	 * queried with.
	 */
	private AppInfo readRow(boolean installed, Cursor cur)
	{
		AppInfo ai = null;
		try
		{
			String packageName = cur.getString(cur.getColumnIndex("package_name"));
			String appName = cur.getString(cur.getColumnIndex("app_name"));
			Bitmap icon = AppUtils.decodeBitmap(cur.getBlob(cur.getColumnIndex("app_icon")));
			if (icon == null)
			{
				icon = defaultIcon;
			}
			int versionCode = cur.getInt(cur.getColumnIndex("version_code"));
			String versionName = cur.getString(cur.getColumnIndex("version_name"));
			String path = cur.getString(cur.getColumnIndex("path"));
			long size = cur.getLong(cur.getColumnIndex("size"));
			long lastModified = cur.getLong(cur.getColumnIndex("last_modified"));

			ai = new AppInfo(packageName);
			ai.setLabel(appName);
			ai.setIcon(icon);
			ai.setVersionCode(versionCode);
			ai.setVersionName(versionName);
			ai.setFilePath(path);
			ai.setSize(size);
			ai.setLastModified(lastModified);
			ai.setInstalled(installed);
		}
		catch (Exception ex)
		{
		}
		return ai;
	}

	public List<AppInfo> loadForPackage(String packageName, boolean installed)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		// Returns every cached version of one package for the given flag, highest version code
		// first.
		Cursor cur = db.query("app_info_cache",
				new String[] { "package_name", "app_name", "app_icon", "version_code", "version_name", "path", "size", "last_modified" },
				"package_name=? AND installed=" + (installed ? 1 : 0), new String[] { packageName }, null, null, "version_code DESC");

		List<AppInfo> items = new ArrayList<AppInfo>();
		cur.moveToFirst();
		while (!cur.isAfterLast())
		{
			AppInfo ai = readRow(installed, cur);
			if (ai != null) items.add(ai);
			cur.moveToNext();
		}
		cur.close();
		return items;
	}

	public void removeInstalled(String packageName)
	{
		// Deletes every installed row for the package, whatever its version; uninstalled rows
		// stay.
		getWritableDatabase().delete("app_info_cache", "package_name=? AND installed=1", new String[] { packageName });
	}
}

/*
 * Holds one app's metadata, icon and list state. The same class stands for an installed app and
 * for a backup file, told apart by installed and filePath. fromJson and getInfoJson round-trip the
 * metadata, but not the icon, path or flags. Identity is package plus version code: isSameAs
 * compares only those, equals also requires the same installed state and path, and hashCode uses
 * package and version so that equal objects hash alike.
 */
package mobi.renrodor.common.app;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import mobi.elrora.wifitransfer.TransferUtils;

/**
 * One installed app or one backup file: an APK copy, or for a protected app a zip of info.json
 * (getInfoJson) and icon.png (getIconData).
 */
public class AppInfo
{
	public static final String APK_EXTENSION = ".apk";
	public static final String BACKUP_EXTENSION = ".zip";

	private String packageName;
	/**
	 * Starts as empty text, so getLabel is non-null unless setLabel stores null.
	 */
	private String label = "";
	private int versionCode;
	private String versionName;
	private long size;
	private long lastModified;
	private String filePath;
	private Bitmap icon;
	private boolean installed;
	private boolean selected;
	/** An installed app that has a backup of the same version. */
	private boolean archived;
	/** A backup whose app is installed in the same version. */
	private boolean marked;

	public AppInfo(String packageName)
	{
		this.packageName = packageName;
	}

	/**
	 * Reads what getInfoJson wrote. Returns null for text that is not such an object.
	 */
	public static AppInfo fromJson(String json)
	{
		try
		{
			JSONObject o = new JSONObject(json);
			// packageName is required: getString throws when it is missing, and the catch turns
			// that into null. The other keys fall back to defaults: 0, an empty label or a null
			// versionName.
			AppInfo ai = new AppInfo(o.getString("packageName"));
			ai.label = o.optString("label");
			ai.versionCode = o.optInt("versionCode");
			ai.versionName = o.optString("versionName", null);
			ai.size = o.optLong("size");
			ai.lastModified = o.optLong("lastModified");
			return ai;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public String getInfoJson()
	{
		try
		{
			// JSONObject.put with a null versionName removes the key, and fromJson's null default
			// restores the null.
			return new JSONObject().put("packageName", packageName).put("label", label)
					.put("versionCode", versionCode).put("versionName", versionName)
					.put("size", size).put("lastModified", lastModified).toString();
		}
		catch (JSONException e)
		{
			return null;
		}
	}

	/**
	 * Name of the APK copy, e.g. "com.example_12.apk", so that versions of one package lie side
	 * by side.
	 */
	public String getFileName()
	{
		return packageName + "_" + versionCode + APK_EXTENSION;
	}

	public String getBackupFileName()
	{
		// Same name as getFileName with .zip instead, e.g. com.example_12.zip.
		return packageName + "_" + versionCode + BACKUP_EXTENSION;
	}

	public boolean isSameAs(AppInfo other)
	{
		// Ignores installed and filePath, so an installed app and its backup of the same version
		// match; equals is stricter.
		return other != null && packageName.equals(other.packageName) && versionCode == other.versionCode;
	}

	/**
	 * An installed app whose APK exists but can't be read as a file, so only its metadata can be
	 * backed up; or a backup of such an app, which holds that metadata and no APK.
	 */
	public boolean isProtected()
	{
		// With no path there is nothing to check, so the item is not protected.
		if (filePath == null) return false;
		// A backup counts as protected exactly when its file is a zip rather than an APK; the
		// check ignores case, so .ZIP counts too.
		if (!installed) return filePath.toLowerCase().endsWith(BACKUP_EXTENSION);
		File file = new File(filePath);
		// Example: an existing path that is a directory, or a file without read permission, is
		// protected; a missing path is not.
		return file.exists() && !(file.isFile() && file.canRead());
	}

	/**
	 * True when selecting this item calls for the protected-app warning.
	 */
	public boolean warnsOnSelect()
	{
		return isProtected();
	}

	/**
	 * A backup whose app is installed: check-all leaves it out at first.
	 */
	public boolean isPinned()
	{
		return marked;
	}

	public void toggleSelected()
	{
		selected = !selected;
	}

	/**
	 * Scales the drawable to width x height; fallback is used when that fails.
	 */
	public void setIcon(Drawable drawable, int width, int height, Bitmap fallback)
	{
		// A null drawable and a failed scale both fall back to fallback, which may itself be null.
		Bitmap bitmap = drawable == null ? null : AppUtils.scaleDrawable(drawable, width, height, true);
		icon = bitmap != null ? bitmap : fallback;
	}

	public void setIcon(Bitmap icon)
	{
		this.icon = icon;
	}

	public Bitmap getIconData()
	{
		return icon;
	}

	public Drawable getIcon()
	{
		// Returns a new drawable on every call, so callers don't share drawable state.
		return icon == null ? null : new BitmapDrawable(icon);
	}

	public String getFormattedSize()
	{
		return TransferUtils.formatFileSize(size);
	}

	public String getFormattedDate()
	{
		// Formats milliseconds since the epoch in the default locale's date style; a value of 0
		// prints the epoch's date.
		return DateFormat.getDateInstance().format(new Date(lastModified));
	}

	public String getPackageName()
	{
		return packageName;
	}

	public String getLabel()
	{
		return label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public int getVersionCode()
	{
		return versionCode;
	}

	public void setVersionCode(int versionCode)
	{
		this.versionCode = versionCode;
	}

	public String getVersionName()
	{
		return versionName;
	}

	public void setVersionName(String versionName)
	{
		this.versionName = versionName;
	}

	public long getSize()
	{
		return size;
	}

	public void setSize(long size)
	{
		this.size = size;
	}

	public long getLastModified()
	{
		return lastModified;
	}

	public void setLastModified(long lastModified)
	{
		this.lastModified = lastModified;
	}

	public String getFilePath()
	{
		return filePath;
	}

	public void setFilePath(String filePath)
	{
		this.filePath = filePath;
	}

	public boolean isInstalled()
	{
		return installed;
	}

	public void setInstalled(boolean installed)
	{
		this.installed = installed;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	public boolean isArchived()
	{
		return archived;
	}

	public void setArchived(boolean archived)
	{
		this.archived = archived;
	}

	public boolean isMarked()
	{
		return marked;
	}

	public void setMarked(boolean marked)
	{
		this.marked = marked;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (!(o instanceof AppInfo)) return false;
		AppInfo other = (AppInfo) o;
		// The path comparison is null-safe: two null paths count as equal.
		return isSameAs(other) && installed == other.installed
				&& (filePath == null ? other.filePath == null : filePath.equals(other.filePath));
	}

	@Override
	public int hashCode()
	{
		// Uses only fields that equals also checks, so equal objects always hash alike; objects
		// differing only in path or installed state share a hash, which is allowed.
		return 31 * packageName.hashCode() + versionCode;
	}
}

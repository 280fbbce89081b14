/*
 * Static file and bitmap helpers for the backup code. They cover writing and reading small text
 * and icon files, zipping files and unpacking them, copying and moving files with byte counts
 * reported to a listener, rendering drawables to bitmaps, and storing the auto-backup package list
 * as one comma-separated setting. Most failures come back as false or null rather than as
 * exceptions.
 */
package mobi.renrodor.common.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import mobi.renrodor.appbackup.SettingActivity;
import mobi.renrodor.appbackup.backup.BackupDialog;

public class AppUtils
{
	public static boolean writeTextFile(String path, String text)
	{
		// Uses the platform default charset, as readTextFile does, so text written here reads back
		// unchanged; null text writes nothing and returns false.
		return text != null && writeFile(path, text.getBytes());
	}

	public static boolean writeIconFile(String path, Bitmap icon)
	{
		byte[] data = bitmapToPngBytes(icon);
		// Returns false for a null bitmap, since bitmapToPngBytes returns null then.
		return data != null && writeFile(path, data);
	}

	private static boolean writeFile(String path, byte[] data)
	{
		// Replaces any existing file at the path.
		try (OutputStream out = new FileOutputStream(path))
		{
			out.write(data);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public static String readTextFile(File file)
	{
		try (InputStream in = new FileInputStream(file))
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			// Decodes the whole file, held in memory, with the default charset.
			return out.toString();
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/**
	 * Copies in to out and returns the number of bytes copied.
	 */
	private static long copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[8192];
		long total = 0;
		int n;
		while ((n = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, n);
			total += n;
		}
		return total;
	}

	/**
	 * Stores each file under its own name. sizeListener (may be null) gets the bytes of each file
	 * once it is in.
	 */
	public static boolean zipFiles(String zipPath, String[] files, BackupDialog.SizeListener sizeListener)
	{
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath)))
		{
			for (String path : files)
			{
				File file = new File(path);
				// Entries hold base names only, so the zip contains no folders.
				out.putNextEntry(new ZipEntry(file.getName()));
				long size;
				try (InputStream in = new FileInputStream(file))
				{
					size = copy(in, out);
				}
				out.closeEntry();
				// Reported per file once its entry is closed. For example, files of 100 and 50
				// bytes give calls with 100, then 50, counting uncompressed bytes.
				if (sizeListener != null) sizeListener.onSizeReported(size);
			}
			return true;
		}
		catch (IOException e)
		{
			// Any failure removes the partial zip, so no half-written archive is left behind.
			new File(zipPath).delete();
			return false;
		}
	}

	/**
	 * Extracts every entry into the zip file's own folder, by the entry's file name only.
	 */
	public static boolean unzipFile(File file)
	{
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(file)))
		{
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null)
			{
				if (entry.isDirectory()) continue;
				// Only the entry's last name element is used, so a/b/icon.png is written as
				// icon.png beside the zip, and entries with the same name overwrite each other.
				File dest = new File(file.getParentFile(), new File(entry.getName()).getName());
				try (OutputStream out = new FileOutputStream(dest))
				{
					copy(in, out);
				}
			}
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public static Bitmap loadBitmap(File file)
	{
		try
		{
			// decodeFile returns null for unreadable or non-image files; the catch also turns an
			// image too large for memory into null.
			return BitmapFactory.decodeFile(file.getAbsolutePath());
		}
		catch (OutOfMemoryError e)
		{
			return null;
		}
	}

	/**
	 * Copies source to dir/name, creating dir. The copied byte count goes to sizeListener (may be
	 * null); a partial copy is deleted.
	 */
	public static boolean copyFileToDir(File source, String dir, String name, ApkUtils.BackupLogger logger,
			BackupDialog.SizeListener sizeListener)
	{
		File dirFile = new File(dir);
		// Creates any missing parents. logger must be non-null, because failures call it without a
		// check.
		if (!dirFile.exists() && !dirFile.mkdirs())
		{
			logger.log("failed to create " + dir);
			return false;
		}
		File dest = new File(dirFile, name);
		try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(dest))
		{
			long size = copy(in, out);
			// Reported only after a complete copy, never for a failed one.
			if (sizeListener != null) sizeListener.onSizeReported(size);
			return true;
		}
		catch (IOException e)
		{
			logger.log("copy failed: " + e.getMessage());
			dest.delete();
			return false;
		}
	}

	/**
	 * Moves the file to toDir/name, by renaming or else by copying and deleting the source. An
	 * existing file there is replaced only when overwrite is set; otherwise both stay.
	 */
	public static boolean moveFile(String sourcePath, String toDir, String name, boolean overwrite)
	{
		File source = new File(sourcePath);
		File dirFile = new File(toDir);
		// The result of mkdirs is ignored; a folder that is still missing shows up below as a
		// failed rename and copy.
		dirFile.mkdirs();
		File dest = new File(dirFile, name);
		// A source already at the target counts as moved; going on with overwrite set would delete
		// the target, which is the source itself, before copying it.
		if (dest.getAbsolutePath().equals(source.getAbsolutePath())) return true;
		// Example: if the target exists and overwrite is false, this returns false and both files
		// stay. With overwrite true the old target is deleted first, and a failed delete also
		// gives false.
		if (dest.exists() && (!overwrite || !dest.delete())) return false;
		// renameTo works only within one file system; across volumes it fails and the copy below
		// takes over.
		if (source.renameTo(dest)) return true;
		try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(dest))
		{
			copy(in, out);
		}
		catch (IOException e)
		{
			dest.delete();
			return false;
		}
		// Gives the copy the source's timestamp, as a rename would have kept it.
		dest.setLastModified(source.lastModified());
		// The result is whether the source could be deleted; when false, the file exists in both
		// places.
		return source.delete();
	}

	public static byte[] bitmapToPngBytes(Bitmap bitmap)
	{
		if (bitmap == null) return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	public static Bitmap decodeBitmap(byte[] data)
	{
		// Null or empty data gives null without calling the decoder.
		if (data == null || data.length == 0) return null;
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * Draws the drawable into a new width x height bitmap, filtering when filter is set. Returns
	 * null when that fails, e.g. out of memory.
	 */
	public static Bitmap scaleDrawable(Drawable drawable, int width, int height, boolean filter)
	{
		try
		{
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// setBounds stretches the drawable over the whole bitmap, regardless of its own aspect
			// ratio.
			drawable.setBounds(0, 0, width, height);
			drawable.setFilterBitmap(filter);
			drawable.draw(canvas);
			return bitmap;
		}
		catch (OutOfMemoryError | RuntimeException e)
		{
			// Besides out-of-memory, this covers sizes of zero or less, which createBitmap rejects
			// with an exception.
			return null;
		}
	}

	/**
	 * The package names picked for auto-backup, kept in the white_list setting.
	 */
	public static List<String> loadAppList(Context context)
	{
		String value = SettingActivity.getWhiteList(context);
		List<String> result = new ArrayList<>();
		if (!TextUtils.isEmpty(value))
		{
			// Example: "a,b" gives [a, b]; an empty or null setting gives an empty list rather
			// than a list with one empty name.
			result.addAll(Arrays.asList(value.split(",")));
		}
		return result;
	}

	/**
	 * Stores the package names of the selected apps.
	 */
	public static void saveAppList(Context context, List<AppInfo> apps)
	{
		List<String> names = new ArrayList<>();
		for (AppInfo app : apps)
		{
			if (app.isSelected()) names.add(app.getPackageName());
		}
		// Unselected apps are dropped and the stored list is replaced, not merged; with nothing
		// selected, the empty string is stored.
		SettingActivity.setWhiteList(context, TextUtils.join(",", names));
	}
}

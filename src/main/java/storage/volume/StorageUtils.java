/*
 * Static helpers that probe the file system: symlink and writability checks, finding the volume
 * whose mount point contains a path, free and total space from StatFs, and API-level gates. Errors
 * do not propagate: the helpers return false, null, 0 or -1 instead, or error text in readFile's
 * case, so callers must treat those results as unknown.
 */
package storage.volume;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

/**
 * File system helpers for the volume managers and the screens that show or check storage.
 */
public class StorageUtils
{
    /**
     * True when the last element of the path is a symbolic link.
     */
    public static boolean isSymlink(String path)
    {
        try
        {
            File file = new File(path);
            File parent = file.getParentFile();
            // Only the parent is resolved, so a link in the last element survives; the canonical
            // and absolute forms then differ only when that element is a link.
            File resolvedParent = parent == null ? file : new File(parent.getCanonicalFile(), file.getName());
            return !resolvedParent.getCanonicalFile().equals(resolvedParent.getAbsoluteFile());
        } catch (IOException e)
        {
            return false;
        }
    }

    // Environment.isExternalStorageRemovable exists from API 9 on
    public static boolean canCheckRemovable()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    // From API 19 on, an app's own folder on a secondary volume exists only once the system made it
    public static boolean needsExternalFilesDir()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * True when a file can be created and removed in the directory.
     */
    public static boolean isWritable(String path)
    {
        File dir = new File(path);
        // A missing path or a plain file is not writable as a folder.
        if (!dir.isDirectory())
            return false;
        try
        {
            File probe = File.createTempFile(".probe", null, dir);
            // Writability is tested by an actual create and delete in the folder, not read from
            // permission bits.
            return probe.delete();
        } catch (IOException | SecurityException e)
        {
            return false;
        }
    }

    /**
     * The volume whose mount point holds the path (the deepest one), else null.
     */
    public static StorageVolume findVolume(List<StorageVolume> volumes, String path)
    {
        StorageVolume found = null;
        if (volumes == null || path == null)
            return null;
        for (StorageVolume volume : volumes)
        {
            String mountPoint = volume.getMountPoint();
            // Appending the slash stops a mount point /mnt/sd from matching /mnt/sdcard2/x, while
            // the equality test covers the mount point itself.
            boolean holds = path.equals(mountPoint)
                    || path.startsWith(mountPoint.endsWith("/") ? mountPoint : mountPoint + "/");
            // Example: if /storage and /storage/sd1 both contain /storage/sd1/a, the longer
            // /storage/sd1 wins.
            if (holds && (found == null || mountPoint.length() > found.getMountPoint().length()))
                found = volume;
        }
        return found;
    }

    public static long getTotalBytes(String path)
    {
        try
        {
            StatFs statFs = new StatFs(path);
            // Casting to long before multiplying avoids int overflow: 1,000,000 blocks of 4096
            // bytes is about 4 GB, beyond the int range. A failure, such as a missing path, gives
            // 0.
            return (long) statFs.getBlockCount() * statFs.getBlockSize();
        } catch (RuntimeException e)
        {
            return 0;
        }
    }

    public static long getAvailableBytes(String path)
    {
        try
        {
            StatFs statFs = new StatFs(path);
            // Counts the blocks available to apps, not all free blocks.
            return (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
        } catch (RuntimeException e)
        {
            return 0;
        }
    }

    public static long getTotalBytes()
    {
        return getTotalBytes(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    public static long getAvailableBytes()
    {
        return getAvailableBytes(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    /**
     * Free bytes on the volume that holds the path (which need not exist yet), or -1 when unknown.
     */
    public static long getAvailableBytesAt(String path)
    {
        File file = path == null ? null : new File(path);
        // Walks up to the nearest existing ancestor; for example, /sdcard/Backup/new is measured
        // at /sdcard/Backup when only that exists.
        while (file != null && !file.exists())
            file = file.getParentFile();
        if (file == null)
            return -1;
        try
        {
            StatFs statFs = new StatFs(file.getAbsolutePath());
            return (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
        } catch (RuntimeException e)
        {
            // Returns -1 here, unlike the 0 from getAvailableBytes, so callers can tell unknown
            // space from no space.
            return -1;
        }
    }

    public static String readFile(File file)
    {
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(file)))
        {
            String line;
            while ((line = reader.readLine()) != null)
                builder.append(line).append('\n');
        } catch (IOException e)
        {
            // On a read error the message is appended after any lines already read, so the result
            // is never null but may mix content with error text.
            builder.append(e.getMessage());
        }
        return builder.toString();
    }
}

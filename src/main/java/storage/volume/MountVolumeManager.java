/*
 * Finds external storage volumes by merging five sources in turn: the SECONDARY_STORAGE variable,
 * /etc/vold.fstab, /etc/vold.conf, the primary external storage directory, and /proc/mounts lines
 * matching known mount-point patterns. Every candidate has one trailing slash trimmed and symlinks
 * resolved, and it must exist; all sources but the primary directory also require it to appear in
 * /proc/mounts. Volumes stay in scan order without duplicate mount points, so the first source to
 * report a path decides its label and removable flag. Removable, sd and ext-sd lists are cached
 * and rebuilt after each rescan, which getVolumes runs whenever the storage permission state
 * changes.
 */
package storage.volume;

import android.os.Environment;

import app.permission.PermissionChecker;
import app.permission.StoragePermissionChecker;
import mobi.elrora.wifitransfer.TransferUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MountVolumeManager implements VolumeManager
{
    /**
     * All volumes in scan order; null until the first scan and replaced by a new list on each
     * rescan.
     */
    private List<StorageVolume> volumes = null;
    /**
     * The three cached lists are filtered from volumes, and null means they are rebuilt on next
     * access.
     */
    private List<StorageVolume> removableVolumes = null;
    private List<StorageVolume> sdVolumes = null;
    private List<StorageVolume> extSdVolumes = null;
    /**
     * /proc/mounts lines read once at construction; rescans reuse this snapshot, which stays empty
     * when the file can't be read.
     */
    private List<String> mountLines = null;
    /**
     * Mount points named in /etc/vold.conf whose path does not exist; isExcluded consults them.
     */
    private List<String> badMounts = null;
    /**
     * Messages from checkFileExists about missing paths; it is recreated on each rescan and shown
     * by describe.
     */
    private StringBuffer checkLog = null;
    /**
     * Mount-point regexes tried against /proc/mounts lines; \d* lets one entry match numbered
     * paths such as /storage/sdcard0 and /storage/sdcard1.
     */
    private String mountPatterns[] =
            {
                    "/storage/sdcard\\d*",
                    "/storage/extSdCard",
                    "/mnt/sdcard\\d*",
                    "/mnt/ext_card",
                    "/mnt/sdcard_ext",
                    "/mnt/external_sd",
                    "/mnt/sdcard/external_sd",
                    "/mnt/sdcard/sdcard\\d*",
                    "/storage/removable/sdcard\\d*",
                    "/mnt/ext_sdcard",
                    "/Removable/MicroSD",
                    "/Removable/SD"
            };
    /**
     * Storage permission state seen at the last scan; a change in either direction makes
     * getVolumes rescan.
     */
    private boolean granted;

    public MountVolumeManager()
    {
        initialize();
    }

    // True when the directory appears in /proc/mounts, or when that list could not be read
    private boolean isListedInMounts(String dir)
    {
        boolean found = false;
        // Only one slash is removed, and the directory is wrapped in spaces so it must equal a
        // whole field; for example /mnt/sd does not match a line that mounts /mnt/sdcard.
        if (dir.endsWith("/"))
            dir = dir.substring(0, dir.length() - 1);
        // An empty snapshot, from an unreadable or empty /proc/mounts, waives the check rather
        // than rejecting every path.
        if (this.mountLines.size() > 0)
        {
            for (int i = 0, j = this.mountLines.size(); i < j; i++)
            {
                if (this.mountLines.get(i).contains(" " + dir + " "))
                {
                    found = true;
                    break;
                }
            }
            return found;
        } else
            return true;
    }

    private List<StorageVolume> getExtSdVolumes()
    {
        // Computed from the removable volumes and cached until a rescan. A mount point qualifies
        // only if it contains both "sd" and "ext" in any case, e.g. "/mnt/extSdCard".
        if (this.extSdVolumes == null)
        {
            this.extSdVolumes = new ArrayList<StorageVolume>();
            for (int i = 0, j = getRemovableVolumes().size(); i < j; i++)
            {
                StorageVolume storageVolume = getRemovableVolumes().get(i);
                if (storageVolume.getMountPoint().toLowerCase().contains("sd")
                        && storageVolume.getMountPoint().toLowerCase().contains("ext"))
                {
                    this.extSdVolumes.add(storageVolume);
                }
            }
        }
        return this.extSdVolumes;
    }

    private List<StorageVolume> getSdVolumes()
    {
        // Computed and cached until a rescan. Takes any removable mount point containing "sd" in
        // any case, which includes every ext-sd volume.
        if (this.sdVolumes == null)
        {
            this.sdVolumes = new ArrayList<StorageVolume>();
            for (int i = 0, j = getRemovableVolumes().size(); i < j; i++)
            {
                StorageVolume storageVolume = getRemovableVolumes().get(i);
                if (storageVolume.getMountPoint().toLowerCase().contains("sd"))
                {
                    this.sdVolumes.add(storageVolume);
                }
            }
        }
        return this.sdVolumes;
    }

    private void addPrimaryExternalVolume()
    {
        File externalStorageDirectory = Environment.getExternalStorageDirectory();
        if (externalStorageDirectory != null)
        {
            String dir = externalStorageDirectory.getAbsolutePath();
            dir = trimTrailingSlash(dir);
            // A symlink is resolved, as for the other sources, so the duplicate check and the
            // volume both use the mount point. This source, unlike the others, need not appear in
            // /proc/mounts.
            if (StorageUtils.isSymlink(dir))
                dir = canonicalPath(dir);
            if (checkFileExists(dir) && (!hasVolumeAt(dir)))
            {
                StorageVolume storageVolume = null;
                // The removable flag comes from Environment only when
                // StorageUtils.canCheckRemovable() allows it; otherwise the volume is marked
                // non-removable.
                if (StorageUtils.canCheckRemovable())
                    storageVolume = new StorageVolume("", dir,
                            Environment.isExternalStorageRemovable());
                else
                    storageVolume = new StorageVolume("", dir, false);
                // Enabled reflects whether the mount point is writable, and every source sets it
                // the same way.
                storageVolume.setEnabled(StorageUtils.isWritable(storageVolume.getMountPoint()));
                this.volumes.add(storageVolume);
            }
        }
    }

    private void addSecondaryVolumes()
    {
        String secondaryStorage = System.getenv("SECONDARY_STORAGE");
        if (secondaryStorage != null)
        {
            // Entries are colon separated, so "/storage/extSdCard:/storage/usbdisk" yields two
            // candidates, each checked on its own.
            String[] dirLists = secondaryStorage.split(":");
            for (int i = 0, j = dirLists.length; i < j; i++)
            {
                String dir = dirLists[i];
                dir = trimTrailingSlash(dir);
                // A missing path is logged by checkFileExists and skipped.
                if (checkFileExists(dir))
                {
                    if (StorageUtils.isSymlink(dir))
                        dir = canonicalPath(dir);
                }
                else
                    continue;
                // Runs after symlink resolution, so the duplicate and mounts checks both see the
                // resolved path.
                if (hasVolumeAt(dir) || !isListedInMounts(dir))
                    continue;

                // Each accepted secondary path is marked removable and given an empty label.
                StorageVolume storageVolume = new StorageVolume("", dir, true);
                storageVolume.setEnabled(StorageUtils.isWritable(storageVolume.getMountPoint()));
                this.volumes.add(storageVolume);
            }
        }
    }

    private void initialize()
    {
        // The /proc/mounts snapshot must be loaded before any scan, since four of the five sources
        // check against it.
        readMountLines();
        // Clearing volumes forces getVolumes to rescan; it must run before the derived getters
        // because getRemovableVolumes reads volumes directly.
        this.volumes = null;
        this.removableVolumes = null;
        this.sdVolumes = null;
        this.extSdVolumes = null;
        getVolumes();
        getRemovableVolumes();
        getSdVolumes();
        getExtSdVolumes();
    }

    private void readMountLines()
    {
        BufferedReader reader = null;

        // Created before the file is opened, so a failure leaves an empty or partly filled list
        // rather than null.
        this.mountLines = new ArrayList<String>();
        try
        {
            reader =
                    new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            while ((line = reader.readLine()) != null)
                this.mountLines.add(line);
        } catch (FileNotFoundException fileNotFoundException)
        {
            fileNotFoundException.printStackTrace();
            return;
        } catch (IOException ioException)
        {
            ioException.printStackTrace();
            return;
        } finally
        {
            if (reader != null)
                try
                {
                    reader.close();
                } catch (IOException ioException)
                {
                    ioException.printStackTrace();
                }
        }
    }

    private void readVoldConf()
    {
        File voldConfFile = new File("/etc/vold.conf");
        if (voldConfFile.exists())
        {
            BufferedReader reader = null;
            try
            {
                reader =
                        new BufferedReader(new InputStreamReader(new FileInputStream(voldConfFile)));

                // Joins the whole file so the block regex can span lines.
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null)
                    builder.append(line + "\n");
                line = builder.toString();

                // DOTALL lets the block cross newlines, and the lazy .*? stops at the first
                // closing brace, so only the first volume_sdcard block is read.
                Matcher matcher = Pattern.compile(
                        "volume_sdcard\\s*\\{(.*?)\\}",
                        Pattern.DOTALL
                ).matcher(line);

                if (matcher.find())
                {
                    line = matcher.group(1);
                    // Takes the first mount_point token, meaning the run of non-whitespace after
                    // the keyword.
                    matcher = Pattern.compile("mount_point\\s+([^\\s]+)").matcher(line);
                    if (matcher.find())
                    {
                        line = matcher.group(1);
                        line = trimTrailingSlash(line);
                        if (checkFileExists(line))
                        {
                            if (StorageUtils.isSymlink(line))
                                line = canonicalPath(line);
                        }
                        else
                        {
                            // This is the only place that records bad mounts; because the method
                            // returns here or after one volume, vold.conf adds at most one path.
                            this.badMounts.add(line);
                            return;
                        }
                        if (hasVolumeAt(line))
                            return;
                        if (!isListedInMounts(line))
                            return;
                        // The emulated legacy path is rejected from this source.
                        if (line.equals("/storage/emulated/legacy"))
                            return;
                        // vold.conf volumes are marked non-removable and given an empty label.
                        StorageVolume storageVolume = new StorageVolume("", line, false);
                        storageVolume.setEnabled(StorageUtils.isWritable(storageVolume.getMountPoint()));
                        this.volumes.add(storageVolume);
                    }
                }
            } catch (FileNotFoundException fileNotFoundException)
            {
                fileNotFoundException.printStackTrace();
                return;
            } catch (IOException ioException)
            {
                ioException.printStackTrace();
                return;
            } finally
            {
                if (reader != null)
                    try
                    {
                        reader.close();
                    } catch (IOException ioException)
                    {
                        ioException.printStackTrace();
                    }
            }
        }
    }

    private void scanMountPatterns()
    {
        Pattern[] patterns = new Pattern[mountPatterns.length];
        for (int i = 0; i < mountPatterns.length; i++)
            patterns[i] = Pattern.compile("\\s(" + mountPatterns[i].trim() + ")\\s");
        for (String line : this.mountLines)
        {
            for (Pattern pattern : patterns)
            {
                Matcher matcher = pattern.matcher(line);
                if (matcher.find())
                {
                    // The line variable now holds the matched mount point, so every branch below
                    // breaks out of the pattern loop, and each mounts line yields at most one
                    // volume, from the first pattern that matches.
                    line = matcher.group(1);
                    line = trimTrailingSlash(line);
                    if (checkFileExists(line))
                    {
                        if (StorageUtils.isSymlink(line))
                            line = canonicalPath(line);
                    }
                    else
                        break;
                    if (hasVolumeAt(line))
                        break;
                    if (!isListedInMounts(line))
                        break;
                    // Pattern matches are marked removable and given an empty label.
                    StorageVolume storageVolume = new StorageVolume("", line, true);
                    storageVolume.setEnabled(StorageUtils.isWritable(storageVolume.getMountPoint()));
                    this.volumes.add(storageVolume);
                    break;
                }
            }
        }
    }

    private void readVoldFstab()
    {
        File voldFstabFile = new File("/etc/vold.fstab");
        if (voldFstabFile.exists())
        {
            BufferedReader reader = null;
            try
            {
                reader =
                        new BufferedReader(new InputStreamReader(new FileInputStream(voldFstabFile)));
                // The groups are label, mount point and partition field, and a trailing \s+ is
                // required, so a line that ends right after the third field does not match.
                Pattern pattern = Pattern.compile("^dev_mount\\s+([^\\s]+)\\s+([^\\s]+)\\s+([^\\s]+)\\s+");

                String line;
                while ((line = reader.readLine()) != null)
                {
                    // Trimmed first so that indented dev_mount lines still match the ^ anchor.
                    Matcher matcher = pattern.matcher(line.trim());
                    if (matcher.find())
                    {
                        line = matcher.group(2);
                        // Everything from the first colon on is dropped, so /mnt/sdcard:auto gives
                        // /mnt/sdcard; a colon at position 0 is kept.
                        int colonPos = line.indexOf(":");
                        if (colonPos > 0)
                            line = line.substring(0, colonPos);
                        line = trimTrailingSlash(line);
                        if (checkFileExists(line))
                        {
                            if (StorageUtils.isSymlink(line))
                                line = canonicalPath(line);
                        }
                        else
                            continue;
                        if (hasVolumeAt(line))
                            continue;
                        if (!isListedInMounts(line))
                            continue;
                        if ((line.equals("/storage/emulated/legacy")))
                            continue;
                        // The label comes from the first field, and the volume is removable only
                        // when the partition field is exactly "auto".
                        StorageVolume storageVolume = new StorageVolume(matcher.group(1), line, matcher.group(3).equals("auto"));
                        storageVolume.setEnabled(StorageUtils.isWritable(storageVolume.getMountPoint()));
                        this.volumes.add(storageVolume);
                    }
                }
            } catch (FileNotFoundException fileNotFoundException)
            {
                fileNotFoundException.printStackTrace();
                return;
            } catch (IOException ioException)
            {
                ioException.printStackTrace();
                return;
            } finally
            {
                if (reader != null)
                    try
                    {
                        reader.close();
                    } catch (IOException ioException)
                    {
                        ioException.printStackTrace();
                    }
            }
        }
    }

    // A path under a bad mount is excluded unless a known volume mounted at least as deep covers it
    @Override
    public boolean isExcluded(String dir)
    {
        boolean exclude = false;
        String bad = null;
        StorageVolume volume = null;
        String mountPoint = null;
        int nBad = this.badMounts.size();

        // Looked up once; only the first bad mount that prefixes dir decides the result.
        volume = StorageUtils.findVolume(this.volumes, dir);
        for (int i = 0; i < nBad; i++)
        {
            bad = this.badMounts.get(i);
            if (!bad.endsWith("/"))
                bad += "/";
            // The bad mount itself has no trailing slash, so it never starts with bad plus "/" and
            // is not excluded.
            if (dir.startsWith(bad))
            {
                if (volume != null)
                {
                    mountPoint = volume.getMountPoint();
                    if (!mountPoint.endsWith("/"))
                        mountPoint += "/";
                    // Example: bad mount /mnt/ext becomes /mnt/ext/ (9 characters); for
                    // /mnt/ext/sd/a, a found volume at /mnt/ext/sd/ (12) keeps the path included,
                    // while one at /mnt/ (5) lets it be excluded.
                    if (mountPoint.length() >= bad.length())
                        break;
                }
                exclude = true;
                break;
            }
        }
        return exclude;
    }

    @Override
    public List<StorageVolume> getVolumes()
    {
        // The no-argument checker takes ContextHolder's context, so setContext must have run
        // before any scan.
        PermissionChecker checker = new StoragePermissionChecker();
        // Rescans on the first call and whenever the permission result differs from the last scan,
        // for example after storage access is granted.
        if (this.volumes == null || granted != checker.hasPermissions())
        {
            granted = checker.hasPermissions();
            this.volumes = new ArrayList<StorageVolume>();
            // The removable and sd lists are built again from the new volumes
            this.removableVolumes = null;
            this.sdVolumes = null;
            this.extSdVolumes = null;
            this.badMounts = new ArrayList<String>();
            this.checkLog = new StringBuffer();
            // Order matters: hasVolumeAt drops later duplicates, so a path found here keeps this
            // source's label and removable flag, and pattern matches only fill gaps.
            addSecondaryVolumes();
            readVoldFstab();
            readVoldConf();
            addPrimaryExternalVolume();
            scanMountPatterns();
        }
        return this.volumes;
    }

    @Override
    public StorageVolume getPrimaryVolume()
    {
        // Prefers the default ranking (ext-sd, then sd, then removable) when that pick is
        // writable; otherwise it takes the first enabled volume in scan order, or null.
        StorageVolume volume = findDefaultVolume();
        if (volume != null && volume.isEnabled())
            return volume;
        List<StorageVolume> volumeEnum = this.getVolumes();
        Iterator<StorageVolume> it = volumeEnum.iterator();
        while (it.hasNext())
        {
            volume = it.next();
            if (volume.isEnabled())
                return volume;
        }
        return null;
    }

    public List<String> getBadMounts()
    {
        return this.badMounts;
    }

    public String trimTrailingSlash(String dir)
    {
        // Removes at most one slash, so /mnt/sd// becomes /mnt/sd/; callers trim this way before
        // exact-match comparisons.
        if (dir.endsWith("/"))
            dir = dir.substring(0, dir.length() - 1);
        return dir;
    }


    public List<StorageVolume> getRemovableVolumes()
    {
        // Built from the current volumes and cached until a rescan.
        if (this.removableVolumes == null)
        {
            this.removableVolumes = new ArrayList<>();
            // Reads volumes directly, so getVolumes must have built it first.
            int nVolumes = this.volumes.size();

            for (int i = 0; i < nVolumes; i++)
            {
                StorageVolume volume = this.volumes.get(i);
                if (volume.isRemovable())
                    this.removableVolumes.add(volume);
            }
        }
        return this.removableVolumes;
    }

    public boolean hasVolumeAt(String dir)
    {
        boolean contains = false;
        int nVolumes = this.volumes.size();
        for (int i = 0; i < nVolumes; i++)
        {
            StorageVolume volume = this.volumes.get(i);
            // Exact string comparison, so paths must be trimmed and resolved the same way before
            // the check.
            if (volume.getMountPoint().equals(dir))
            {
                contains = true;
                break;
            }
        }
        return contains;
    }

    public StorageVolume findDefaultVolume()
    {
        // Example: with removable volumes /storage/sdcard1 and then /storage/extSdCard, the ext-sd
        // tier picks /storage/extSdCard even though it came second.
        List<StorageVolume> rankingList = this.getExtSdVolumes();
        if (rankingList.size() > 0)
            return rankingList.get(0);

        rankingList = this.getSdVolumes();
        if (rankingList.size() > 0)
            return rankingList.get(0);

        rankingList = this.getRemovableVolumes();
        if (rankingList.size() > 0)
            return rankingList.get(0);
        return null;
    }

    public String canonicalPath(String dir)
    {
        try
        {
            File file = new File(dir);
            // Canonicalizes the parent directory, then the name within it; it returns null when
            // the path has no parent, such as "/", or when an IOException occurs.
            if (file.getParent() != null)
                return
                        new File(
                                file.getParentFile().getCanonicalFile(),
                                file.getName()
                        ).getCanonicalPath();
        } catch (IOException e)
        {
        }
        return null;
    }

    public String dumpMounts()
    {
        StringBuilder builder = new StringBuilder();
        // Prints the snapshot taken at construction rather than rereading the file.
        if (this.mountLines != null)
        {
            for (int i = 0, j = this.mountLines.size(); i < j; i++)
            {
                builder.append(this.mountLines.get(i) + "\n");
            }
        }
        return builder.toString();
    }

    @Override
    public String describe()
    {
        String info = "";
        // May trigger a rescan if the permission state changed.
        List<StorageVolume> volumes = this.getVolumes();
        Iterator<StorageVolume> it = volumes.iterator();

        info += "\n--volume list--\n";
        while (it.hasNext())
        {
            StorageVolume volume = it.next();
            long total = 0, available = 0;
            available = StorageUtils.getAvailableBytes(volume.getMountPoint());
            total = StorageUtils.getTotalBytes(volume.getMountPoint());
            // Each line shows the mount point, the removable and enabled flags, and
            // available/total size formatted by TransferUtils.
            info += "*" + volume.getMountPoint()
                    + " " + volume.isRemovable()
                    + " " + volume.isEnabled()
                    + " (" + TransferUtils.formatFileSize(available)
                    + "/" + TransferUtils.formatFileSize(total) + ")\n";
        }

        info += "\n--bad mount list--\n";
        List<String> badMounts = this.getBadMounts();
        Iterator<String> badMountIterator = null;
        for (badMountIterator = badMounts.iterator(); badMountIterator.hasNext(); )
        {
            String dir = badMountIterator.next();
            info += "*" + dir + "\n";
        }

        info += "\n--env--\n" + System.getenv("SECONDARY_STORAGE");
        // The log covers only the most recent scan.
        info += "\n\n--check mount point log--\n" + this.checkLog.toString();

        File fstabFile = new File("/etc/vold.fstab");
        if (fstabFile.exists())
        {
            info += "\n\n--/etc/vold.fstab--\n\n" + StorageUtils.readFile(fstabFile);
        }
        File voldConfFile = new File("/etc/vold.conf");
        if (voldConfFile.exists())
        {
            info += "\n\n--/etc/vold.conf--\n\n" + StorageUtils.readFile(voldConfFile);
        }
        info += "\n\n--/proc/mounts--\n\n" + this.dumpMounts();
        return info;
    }

    public boolean checkFileExists(String dir)
    {
        File file = new File(dir);
        if (!file.exists())
        {
            // Missing paths are logged so describe can show why a candidate was dropped.
            this.checkLog.append(dir + ": file not exists\n");
            return false;
        }
        return true;
    }
}

package storage.volume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import app.context.ContextHolder;

@RunWith(RobolectricTestRunner.class)
public class VolumeManagerTest {

    @Before
    public void setUp() {
        // As the application does at start: the no-argument permission checker reads this context.
        ContextHolder.setContext(RuntimeEnvironment.getApplication());
        VolumeManagerFactory.instance = null;
    }

    @Test
    public void listsTheExternalStorageVolumeAsPrimary() {
        String external = Environment.getExternalStorageDirectory().getAbsolutePath();
        VolumeManager manager = VolumeManagerFactory.getInstance(RuntimeEnvironment.getApplication());

        List<StorageVolume> volumes = manager.getVolumes();
        StorageVolume volume = StorageUtils.findVolume(volumes, external + "/AppBackup");

        assertEquals(external, volume.getMountPoint());
        assertTrue(volume.isEnabled());
        assertSame(volume, manager.getPrimaryVolume());
        assertTrue(manager.describe().contains("*" + external + " "));
    }

    @Test
    public void aPermissionChangeRescansAndTheDefaultVolumeIsANewOne() {
        File external = Environment.getExternalStorageDirectory();
        ShadowEnvironment.setExternalStorageRemovable(external, true);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MountVolumeManager manager = new MountVolumeManager();
        StorageVolume before = manager.findDefaultVolume();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        StorageVolume after = StorageUtils.findVolume(manager.getVolumes(), external.getPath());
        assertNotSame(before, after);
        assertSame(after, manager.findDefaultVolume());
        assertSame(after, manager.getRemovableVolumes().get(0));
    }

    @Test
    public void aLinkedPrimaryStorageIsRecordedAtItsMountPoint() throws Exception {
        File mount = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mnt/sdcard0");
        mount.mkdirs();
        Path link = Files.createSymbolicLink(new File(mount.getParentFile(), "sdcard").toPath(), mount.toPath());
        ShadowEnvironment.setExternalStorageDirectory(link);

        MountVolumeManager manager = new MountVolumeManager();
        // A later source that finds the mount point sees it taken.
        assertTrue(manager.hasVolumeAt(mount.getCanonicalPath()));
        assertEquals(1, manager.getVolumes().size());
    }

    @Test
    public void findVolumeTakesTheDeepestMountPointThatHoldsThePath() {
        StorageVolume outer = new StorageVolume("", "/mnt/sdcard", false);
        StorageVolume inner = new StorageVolume("", "/mnt/sdcard/ext", true);
        List<StorageVolume> volumes = Arrays.asList(outer, inner);

        assertSame(inner, StorageUtils.findVolume(volumes, "/mnt/sdcard/ext/backups"));
        assertSame(outer, StorageUtils.findVolume(volumes, "/mnt/sdcard/extra"));
        assertSame(outer, StorageUtils.findVolume(volumes, "/mnt/sdcard"));
        assertNull(StorageUtils.findVolume(volumes, "/mnt/sdcard2/x"));
    }
}

package storage.volume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

package storage.volume;

import java.util.List;

/**
 * Contract for listing volumes, picking a primary one, excluding paths and describing state.
 */
public interface VolumeManager
{
    List<StorageVolume> getVolumes();
    StorageVolume getPrimaryVolume();
    boolean isExcluded(String dir);
    String describe();
}

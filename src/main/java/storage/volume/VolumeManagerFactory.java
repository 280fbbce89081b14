/*
 * Lazily creates one shared VolumeManager and returns that same object on later calls.
 */
package storage.volume;

import android.content.Context;

public class VolumeManagerFactory
{
    static VolumeManager instance = null;

    public static VolumeManager getInstance(Context context)
    {
        if (instance == null)
            instance = createManager(context);
        return instance;
    }

    public static VolumeManager createManager(Context context)
    {
        // Ignores the context and builds a new manager, running a full scan, on each call.
        return new MountVolumeManager();
    }
}

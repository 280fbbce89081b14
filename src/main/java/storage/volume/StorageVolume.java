/*
 * Value object for one mount point with a label, a removable flag and an enabled flag; the manager
 * sets enabled from whether the mount point is writable.
 */
package storage.volume;

public class StorageVolume
{
    private String label;
    private String mountPoint;
    private boolean removable;
    private boolean enabled;

    public StorageVolume(String label, String mountPoint, boolean removable)
    {
        super();
        this.label = label;
        this.mountPoint = mountPoint;
        this.removable = removable;
        // Starts enabled; only setEnabled changes it.
        this.enabled = true;
    }

    public String getLabel()
    {
        return this.label;
    }

    public String getMountPoint()
    {
        return this.mountPoint;
    }

    public boolean isRemovable()
    {
        return this.removable;
    }

    public boolean isEnabled()
    {
        return this.enabled;
    }

    @Override
    public String toString()
    {
        // Leaves the enabled flag out.
        return
                "label: " + this.getLabel() + ", " +
                        "mount point: " + this.getMountPoint() + ", " +
                        "removable: " + this.isRemovable()
                ;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
}

/*
 * Holds one path fragment naming this package's external data folder.
 */
package mobi.renrodor.appbackup;

public class BackupPaths {
    /**
     * Part of a path inside the app's own external files folder, which the system has to create
     * (Context.getExternalFilesDir) before folders can be made beneath it.
     */
    public static final String marker = "/Android/data/mobi.elrora.appbackuppro";
}

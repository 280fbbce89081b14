/*
 * Holds one static package name constant used to build store links.
 */
package mobi.renrodor.appbackup;

public class AppConstants {
    /**
     * The paid app, whose store page "Get Pro" opens.
     */
    public static final String packageName = "mobi.elrora.appbackuppro";
}

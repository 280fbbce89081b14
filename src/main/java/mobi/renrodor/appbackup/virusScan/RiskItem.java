/*
 * Immutable holder of a risk's title, detail text and icon resource id, which showResult renders
 * as one two-line row with the icon at the left.
 */
package mobi.renrodor.appbackup.virusScan;

/**
 * One device setting that puts the device at risk, shown under the scan result.
 */
public class RiskItem {
    private String title;
    private String detail;
    private int iconRes;

    public RiskItem(String title, String detail, int iconRes) {
        this.title = title;
        this.detail = detail;
        this.iconRes = iconRes;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }

    public int getIconRes() {
        return iconRes;
    }
}

/*
 * A one-constant enum holding the store's two link prefixes; getMarketLink appends the package and
 * a referrer query parameter to whichever prefix is chosen.
 */
package mobi.renrodor.appbackup;

/**
 * The store the app's links point at.
 */
public enum AppMarket {
    google("market://details?id=", "https://play.google.com/store/apps/details?id=");

    private final String appLink;
    private final String webLink;

    AppMarket(String appLink, String webLink) {
        this.appLink = appLink;
        this.webLink = webLink;
    }

    /**
     * The store's links are fixed, so there is nothing to reload.
     */
    public void refresh() {
    }

    /**
     * With storeApp the link opens the store app (market://), otherwise the store's web page.
     * referrerPackage is passed on as the referrer's source.
     */
    public String getMarketLink(String packageName, String referrerPackage, boolean storeApp) {
        return (storeApp ? appLink : webLink) + packageName + "&referrer=utm_source%3D" + referrerPackage;
    }
}

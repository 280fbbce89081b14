/*
 * Top-level model of the stored ads JSON, holding two AdPlacements sets: debug and release.
 * AdsPreference parses the stored JSON into this class and reads only the release set.
 */
package mobi.renrodor.advertise.common.ads;

public class Ads {
    private AdPlacements debug;
    private AdPlacements release;

    public Ads() {
    }

    public Ads(AdPlacements debug, AdPlacements release) {
        this.debug = debug;
        this.release = release;
    }

    public AdPlacements getDebug() {
        return debug;
    }

    public AdPlacements getRelease() {
        return release;
    }

    public void setDebug(AdPlacements debug) {
        this.debug = debug;
    }

    public void setRelease(AdPlacements release) {
        this.release = release;
    }

    @Override
    public String toString() {
        return "Ads{" +
                "debug=" + debug +
                ", release=" + release +
                '}';
    }
}

/*
 * Two placement kinds: native ads and full-screen interstitials.
 */
package mobi.renrodor.advertise.common.ads;

/**
 * Kind of ad a placement loads.
 */
public enum AdType {
    NATIVE,
    INTERSTITIAL
}

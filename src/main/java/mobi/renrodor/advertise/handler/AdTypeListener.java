/*
 * Lets a caller start loading a given ad type without knowing which concrete handler runs it.
 */
package mobi.renrodor.advertise.handler;

import mobi.renrodor.advertise.common.ads.AdType;

public interface AdTypeListener {

    public void loadForType(AdType adType);
}

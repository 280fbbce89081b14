/*
 * Process-wide cache list shared by all handlers, plus the short codes that identify each handler
 * kind.
 */
package mobi.renrodor.advertise.cache;

import java.util.concurrent.CopyOnWriteArrayList;

public class AdCacheStore {

    public enum  HandlerId {
        BAIDU_HANDLER_ID("DU"),
        FACEBOOK_HANDLER_ID("FB"),
        MOBVISTA_HANDLER_ID("MV"),
        ADMOB_HANDLER_ID("AM");

        private final String code;

        HandlerId(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * Copy-on-write, so handlers can loop over it while other handlers add or remove entries; each
     * loop walks a snapshot taken when it started.
     */
    public static CopyOnWriteArrayList<AdCacheItem> items = new CopyOnWriteArrayList<>();


}

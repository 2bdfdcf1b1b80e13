/*
 * Warms a placement's pool. It looks the cache up through AdsManager and starts a load only when
 * the pool holds fewer unexpired ads than the caller will show.
 */
package net.vallara.ads.expressads;

import android.content.Context;

import net.vallara.ads.core.AdCache;
import net.vallara.ads.nativead.AdsManager;

/**
 * Loads express ads ahead of showing them.
 */
public class AcbExpressAdLoader {

    /** Starts a load of the placement's vendors into its pool (count is what the caller wants to show). */
    public static void preload(Context context, int count, String placementName) {
        AdCache cache = AdsManager.getInstance().fetchAd(context, placementName);
        if (cache != null && cache.getPoolSize() < count) {
            cache.preload();
        }
    }
}

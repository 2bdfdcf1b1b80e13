/*
 * Caches rewarded-ad placement configs by name, read from the "rewardedAds" section of
 * ConfigFacade. getPlacement creates and caches configs lazily. refreshAds rebuilds every cached
 * entry from current config, drops those whose config is gone or empty, and then calls
 * refreshPlacements. Whether a placement preloads per session is read directly from config each
 * time.
 */
package net.vallara.ads.rewardad;

import net.vallara.ads.base.config.ConfigFacade;
import net.vallara.ads.core.PlacementConfig;
import net.vallara.ads.core.BasePlacementManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RewardAdCache extends BasePlacementManager {
    /**
     * Only placements that have been requested and had non-empty config are stored; the map never
     * holds null values.
     */
    private HashMap<String, RewardAdConfig> ads = new HashMap<>();

    /**
     * Synchronized so two refreshes do not iterate and change the map at once.
     */
    protected synchronized void refreshAds() {
        Iterator<Map.Entry<String, RewardAdConfig>> iterator = ads.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, RewardAdConfig> next = iterator.next();
            String resourceId = next.getKey();

            RewardAdConfig ad = RewardAdConfig.create(resourceId, ConfigFacade.getMap("rewardedAds", resourceId));
            if (ad != null) {
                // Replacing the value of an existing key is not a structural change, so the
                // iterator stays valid, while removal must go through iterator.remove to avoid a
                // ConcurrentModificationException.
                ads.put(resourceId, ad);
            } else {
                iterator.remove();
            }
        }
        refreshPlacements();
    }

    @Override
    protected boolean usesSessionStrategy(String placementName) {
        String strategy = ConfigFacade.getStringWithDefault("", "rewardedAds", placementName, "preload", "strategy");

        // Reads rewardedAds.<placement>.preload.strategy case-insensitively. "session" or "app"
        // gives true; a missing value falls back to "" and gives false.
        return ("session".equalsIgnoreCase(strategy) || "app".equalsIgnoreCase(strategy));
    }

    @Override
    protected PlacementConfig getPlacement(String placementName) {

        if (placementName == null) {
            return null;
        }
        PlacementConfig ad = null;
        if (ads.get(placementName) != null) {
            ad = ads.get(placementName);
        } else {
            // A placement with no or empty config returns null and is not cached, so the next call
            // checks config again.
            ad = RewardAdConfig.create(placementName, ConfigFacade.getMap("rewardedAds", placementName));
            if (ad != null) {
                ads.put(placementName, (RewardAdConfig) ad);
            }
        }
        return ad;
    }
}

/*
 * Caches placement configs by name, each built lazily from the "nativeAds" section of the config
 * through getPlacement. reloadCaches rebuilds every cached entry from the current config, drops
 * entries that no longer produce a config, and then calls refreshPlacements. usesSessionStrategy
 * reads the placement's preload strategy.
 */
package net.vallara.ads.nativead;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.vallara.ads.base.config.ConfigFacade;
import net.vallara.ads.core.AdCache;
import net.vallara.ads.core.BasePlacementManager;
import net.vallara.ads.core.PlacementConfig;

public class PlacementCache extends BasePlacementManager {
    /**
     * Only names looked up through getPlacement are stored here, and a name whose config yields
     * null is never added.
     */
    private HashMap<String, PlacementConfig> caches = new HashMap<>();

    protected AdCache loadAd(Context context, String placementName) {
        PlacementConfig placement = getPlacement(placementName);

        return getAdCache(context, placement);
    }

    protected synchronized void reloadCaches() {
        PlacementConfig placement;
        // Walks the entries with an explicit iterator so that it.remove() is legal during the
        // loop. Putting a new value on an existing key does not change the map's structure.
        for (Iterator<Map.Entry<String, PlacementConfig>> it = caches.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, PlacementConfig> pair = it.next();
            String placementName = pair.getKey();
            placement = PlacementConfig.create(placementName,
                    ConfigFacade.getMap("nativeAds", placementName));
            if (placement != null) {
                caches.put(placementName, placement);
            } else {
                it.remove();
            }
        }
        refreshPlacements();
    }

    @Override
    protected boolean usesSessionStrategy(String placementName) {
        // Falls back to "" when the path is missing. For example, "Session" or "APP" gives true,
        // and "" gives false.
        final String strategy = ConfigFacade.getStringWithDefault("",
                new String[]{"nativeAds", placementName,
                        "preload", "strategy"});

        return "session".equalsIgnoreCase(strategy) ||
                "app".equalsIgnoreCase(strategy);
    }

    @Override
    protected PlacementConfig getPlacement(String placementName) {
        PlacementConfig placement;
        // A null name returns null without reading the config.
        if (placementName == null) {
            placement = null;
        } else if (caches.get(placementName) != null) {
            placement = caches.get(placementName);
        } else {
            placement = PlacementConfig.create(placementName,
                    ConfigFacade.getMap("nativeAds", placementName));
            if (placement != null) {
                this.caches.put(placementName, placement);
            }
        }
        return placement;
    }
}

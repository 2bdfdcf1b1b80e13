/*
 * Owns a map from placement name to AdCache and a set of active placement names. Every method that
 * touches them is synchronized on this object. getAdCache() creates caches lazily, and
 * refreshPlacements() keeps them in step with the configs that getPlacement() returns. The private
 * preload() loads caches ahead of use, and subclasses control it through usesSessionStrategy().
 */
package net.vallara.ads.core;

import android.content.Context;

import com.tormerio.app.framework.HSApplication;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Keeps one AdCache per placement. Active placements whose config asks for preloading are loaded
 * ahead; a config change updates or drops the caches.
 */
public abstract class BasePlacementManager {
    private final Map<String, AdCache> caches = new HashMap<>();
    private final Set<String> activePlacements = new HashSet<>();

    /** Whether the placement's config asks for preloading. */
    protected abstract boolean usesSessionStrategy(String placementName);

    /** The placement's config, null when it has none. */
    protected abstract PlacementConfig getPlacement(String placementName);

    /** The placement's cache, made on first use; null for a null config. */
    protected synchronized AdCache getAdCache(Context context, PlacementConfig config) {
        if (config == null) {
            return null;
        }
        AdCache cache = caches.get(config.getName());
        if (cache == null) {
            cache = new AdCache(context != null ? context : HSApplication.getAppContext(), config);
            caches.put(config.getName(), cache);
        } else if (cache.getConfig() != config) {
            cache.updateConfig(config);
        }
        return cache;
    }

    /** Applies the current configs to the caches: updated, or dropped when gone; then preloads. */
    protected synchronized void refreshPlacements() {
        for (Iterator<Map.Entry<String, AdCache>> it = caches.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, AdCache> entry = it.next();
            PlacementConfig config = getPlacement(entry.getKey());
            if (config == null) {
                // A placement that lost its config has its cache destroyed, which fails that
                // cache's waiting requests. The iterator's remove() keeps the loop from a
                // concurrent modification.
                entry.getValue().destroy();
                it.remove();
            } else if (config != entry.getValue().getConfig()) {
                entry.getValue().updateConfig(config);
            }
        }
        // Active placements are preloaded again, so a placement whose config just appeared gets
        // its cache made here.
        for (String name : activePlacements) {
            preload(name);
        }
    }

    /** Marks the placements active and preloads those whose config asks for it. */
    public synchronized void activatePlacements(String[] placementNames) {
        for (String name : placementNames) {
            activePlacements.add(name);
            preload(name);
        }
    }

    /** Marks the placements inactive and stops their loads. */
    public synchronized void deactivatePlacements(String[] placementNames) {
        for (String name : placementNames) {
            activePlacements.remove(name);
            AdCache cache = caches.get(name);
            if (cache != null) {
                // The cache stays in the map; only loads not yet started are stopped, and the
                // pooled ads are kept.
                cache.stop();
            }
        }
    }

    private void preload(String name) {
        if (usesSessionStrategy(name)) {
            AdCache cache = getAdCache(null, getPlacement(name));
            if (cache != null) {
                cache.preload();
            }
        }
    }
}

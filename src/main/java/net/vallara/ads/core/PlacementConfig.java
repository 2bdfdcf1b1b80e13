/*
 * Holds one placement's config map. It builds the map's LoadStrategy and, when present, its
 * PreemptionConfig once, at construction. create() filters out null or empty maps, so callers can
 * treat null as having no config.
 */
package net.vallara.ads.core;

import java.util.Map;

import net.vallara.ads.pool.config.LoadStrategy;
import net.vallara.ads.pool.config.PreemptionConfig;

/**
 * One placement's config map: its load strategy and, when it has a "preemption" map, its
 * preemption rounds.
 */
public class PlacementConfig {
    private final String name;
    private final Map<String, ?> map;
    private final LoadStrategy loadStrategy;
    private final PreemptionConfig preemptionConfig;

    /** The config of the named placement. */
    protected PlacementConfig(String name, Map<String, ?> map) {
        this.name = name;
        this.map = map;
        this.loadStrategy = new LoadStrategy(name, map);
        // A "preemption" value that is missing or not a map leaves preemptionConfig null; AdCache
        // checks for that before it starts preemption.
        Object preemption = map.get("preemption");
        this.preemptionConfig = preemption instanceof Map ? new PreemptionConfig((Map<String, ?>) preemption) : null;
    }

    /** The placement's config, or null for a null or empty map. */
    public static PlacementConfig create(String name, Map<String, ?> map) {
        // The check is needed because the constructor calls map.get() and would throw on a null
        // map.
        return map == null || map.isEmpty() ? null : new PlacementConfig(name, map);
    }

    /** The placement's name. */
    public String getName() {
        return name;
    }

    /** The placement's config map. */
    public Map<String, ?> getMap() {
        return map;
    }

    /** How the placement loads. */
    public LoadStrategy getLoadStrategy() {
        return loadStrategy;
    }

    /** The preemption rounds, null when the placement has none. */
    public PreemptionConfig getPreemptionConfig() {
        return preemptionConfig;
    }
}

package net.vallara.ads.base;

import java.util.HashSet;
import java.util.Set;

/**
 * Which placements are loading right now.
 */
public class AdStatus {
    private static final Set<String> loading = new HashSet<>();

    /** Marks the placement as loading or not. */
    public static synchronized void setLoading(String placementName, boolean isLoading) {
        if (isLoading) {
            loading.add(placementName);
        } else {
            loading.remove(placementName);
        }
    }

    /** Whether the placement is loading. */
    public static synchronized boolean isLoading(String placementName) {
        return loading.contains(placementName);
    }
}

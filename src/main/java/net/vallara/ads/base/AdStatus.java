package net.vallara.ads.base;

/**
 * Told when a placement's load starts and ends; nothing reads it.
 */
public class AdStatus {
    /** Marks the placement as loading or not. */
    public static void setLoading(String placementName, boolean isLoading) {
    }
}

// Stand-in for Amazon's DTB (Transparent Ad Marketplace) SDK, which no registry serves at the version these slices come from.
package com.amazon.device.ads;

/**
 * Loads bids for ad sizes.
 */
public interface DTBAdLoader {
    /** Requests bids; the callback hears the result. */
    void loadAd(DTBAdCallback callback);

    /** Adds a custom targeting key. */
    void putCustomTarget(String key, String value);

    /** Refreshes the bids automatically. */
    void setAutoRefresh();

    /** Refreshes the bids automatically every duration seconds. */
    void setAutoRefresh(int duration);

    /** The sizes asked for. */
    void setSizes(DTBAdSize... sizes);

    /** Stops refreshing. */
    void stop();
}

// Stand-in for Amazon's DTB (Transparent Ad Marketplace) SDK, which no registry serves at the version these slices come from.
package com.amazon.device.ads;

/**
 * Told of a bid request's result; this stand-in only ever fails.
 */
public interface DTBAdCallback {
    /** The request gave no bid. */
    void onFailure(String reason);
}

// Stand-in for Amazon's DTB (Transparent Ad Marketplace) SDK, which no registry serves at the version these slices come from.
package com.amazon.device.ads;

/**
 * A banner size.
 */
class AdSize {
    /** The interstitial size. */
    static final AdSize SIZE_INTERSTITIAL = new AdSize(9999, 9999);

    /** A size in dp. */
    AdSize(int width, int height) {
    }
}

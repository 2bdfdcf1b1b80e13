// Stand-in for Amazon's DTB (Transparent Ad Marketplace) SDK, which no registry serves at the version these slices come from.
package com.amazon.device.ads;

/**
 * An ad size with its slot id; 9999x9999 is the interstitial.
 */
public class DTBAdSize {
    private final int width;
    private final int height;
    private final String slotUUID;

    /** A size of the slot. */
    public DTBAdSize(int width, int height, String slotUUID) {
        this.width = width;
        this.height = height;
        this.slotUUID = slotUUID;
    }

    /** Whether this is the interstitial size. */
    public boolean isInterstitialAd() {
        return width == 9999 && height == 9999;
    }

    /** The slot id. */
    public String getSlotUUID() {
        return slotUUID;
    }

    /** Width. */
    public int getWidth() {
        return width;
    }

    /** Height. */
    public int getHeight() {
        return height;
    }
}

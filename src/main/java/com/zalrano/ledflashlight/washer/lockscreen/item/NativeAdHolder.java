/*
 * Owns one native ad until release() calls the ad's own release and clears the field.
 */
package com.zalrano.ledflashlight.washer.lockscreen.item;

/**
 * Holds the native ad shown on the notification page.
 */
public class NativeAdHolder {
    /** The ad. */
    public net.vallara.ads.base.AdItem nativeAd;

    /** Holds the ad. */
    public NativeAdHolder(net.vallara.ads.base.AdItem nativeAd) {
        this.nativeAd = nativeAd;
    }

    /** Lets the ad go. */
    public void release() {
        // A second call finds the field null and does nothing; code that reads nativeAd after a
        // release sees null.
        if (nativeAd != null) {
            nativeAd.release();
            nativeAd = null;
        }
    }
}

// Stand-in for Google Mobile Ads (play-services-ads), which Maven Central does not serve; these are the names its slices in this tree use.
package com.google.android.gms.ads;

/**
 * Told of an ad's events; every method does nothing unless overridden.
 */
public class AdListener {
    /** The ad was closed. */
    public void onAdClosed() {
    }

    /** The load failed with the error code. */
    public void onAdFailedToLoad(int errorCode) {
    }

    /** The user left the app. */
    public void onAdLeftApplication() {
    }

    /** The ad was loaded. */
    public void onAdLoaded() {
    }

    /** The ad was opened. */
    public void onAdOpened() {
    }
}

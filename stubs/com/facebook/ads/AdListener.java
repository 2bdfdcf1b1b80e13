// Stand-in for Facebook Audience Network 4.x (com.facebook.ads.AdListener).
package com.facebook.ads;

/**
 * Told of an ad's load result and user events.
 */
public interface AdListener {
    /** The load gave no ad. */
    void onError(Ad ad, AdError error);

    /** The ad was loaded. */
    void onAdLoaded(Ad ad);

    /** The ad was clicked. */
    void onAdClicked(Ad ad);

    /** The ad's impression was logged. */
    void onLoggingImpression(Ad ad);
}

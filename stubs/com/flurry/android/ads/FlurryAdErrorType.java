// Stand-in for Flurry Ads 8.2.0 (com.flurry.android.ads.FlurryAdErrorType).
package com.flurry.android.ads;

/**
 * When an error happened.
 */
public enum FlurryAdErrorType {
    FETCH, RENDER, CLICK
}

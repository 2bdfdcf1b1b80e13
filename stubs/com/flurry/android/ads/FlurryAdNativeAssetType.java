// Stand-in for Flurry Ads 8.2.0 (com.flurry.android.ads.FlurryAdNativeAssetType).
package com.flurry.android.ads;

/**
 * The kind of an asset.
 */
public enum FlurryAdNativeAssetType {
    TEXT, STRING, IMAGE, VIDEO
}

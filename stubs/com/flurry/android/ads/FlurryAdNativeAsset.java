// Stand-in for Flurry Ads 8.2.0 (com.flurry.android.ads.FlurryAdNativeAsset).
package com.flurry.android.ads;

/**
 * One named asset of a native ad.
 */
public class FlurryAdNativeAsset {
    private final String name;
    private final String value;
    private final FlurryAdNativeAssetType type;

    /** An asset with its name, value and kind. */
    public FlurryAdNativeAsset(String name, String value, FlurryAdNativeAssetType type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    /** The asset's name. */
    public String getName() {
        return name;
    }

    /** The asset's value (text or URL). */
    public String getValue() {
        return value;
    }

    /** The asset's kind. */
    public FlurryAdNativeAssetType getType() {
        return type;
    }
}

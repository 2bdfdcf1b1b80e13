// Stand-in for Amazon's DTB (Transparent Ad Marketplace) SDK, which no registry serves at the version these slices come from.
package com.amazon.device.ads;

import java.util.HashMap;
import java.util.Map;

/**
 * Targeting options of a request.
 */
class AdTargetingOptions {
    private final Map<String, String> options = new HashMap<>();

    /** Sets an option. */
    AdTargetingOptions setAdvancedOption(String key, String value) {
        options.put(key, value);
        return this;
    }
}

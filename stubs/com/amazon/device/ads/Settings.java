// Stand-in for Amazon's DTB (Transparent Ad Marketplace) SDK, which no registry serves at the version these slices come from.
package com.amazon.device.ads;

/**
 * The SDK's settings; none is set, so every lookup gives its default.
 */
class Settings {
    private static final Settings instance = new Settings();

    /** The settings. */
    static Settings getInstance() {
        return instance;
    }

    /** The boolean setting, or the default. */
    boolean getBoolean(String key, boolean defaultValue) {
        return defaultValue;
    }
}

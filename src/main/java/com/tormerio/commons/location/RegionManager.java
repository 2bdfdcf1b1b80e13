/*
 * Reads the region from the default locale's country on every call, so it follows locale changes;
 * it does not use the device's location.
 */
package com.tormerio.commons.location;

import java.util.Locale;

/**
 * The user's region, as the country of the device's locale.
 */
public class RegionManager {
    private static final RegionManager INSTANCE = new RegionManager();

    /** The one instance. */
    public static RegionManager getInstance() {
        return INSTANCE;
    }

    /** The region code, such as "US"; empty when the locale names no country. */
    public String getRegion() {
        return Locale.getDefault().getCountry();
    }
}

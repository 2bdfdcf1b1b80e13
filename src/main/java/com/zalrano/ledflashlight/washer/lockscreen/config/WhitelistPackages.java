/*
 * Holds a fixed set of package names and answers exact, case-sensitive membership checks; any name
 * not in the set, null included, gives false.
 */
package com.zalrano.ledflashlight.washer.lockscreen.config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Apps whose notifications get their own rule on the lock screen (Gmail's summary notifications are left out).
 */
public class WhitelistPackages {
    private static final Set<String> PACKAGES = new HashSet<>(Arrays.asList("com.google.android.gm"));

    /** Whether the package is on the list. */
    public static boolean contains(String packageName) {
        return PACKAGES.contains(packageName);
    }
}

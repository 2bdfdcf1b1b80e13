// Stand-in for Amazon's DTB (Transparent Ad Marketplace) SDK, which no registry serves at the version these slices come from.
package com.amazon.device.ads;

/**
 * String helpers.
 */
class StringUtils {
    /** Whether the string is null or empty. */
    static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}

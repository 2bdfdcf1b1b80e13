// Stand-in for Facebook Audience Network 4.x (com.facebook.ads.AdSettings).
package com.facebook.ads;

/**
 * SDK settings; records nothing.
 */
public class AdSettings {
    /** Names a test device; does nothing here. */
    public static void addTestDevice(String deviceHash) {
    }
}

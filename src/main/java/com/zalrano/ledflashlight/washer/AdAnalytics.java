/*
 * Logs the native ad viewed event, passing the ad type and the online flag as strings.
 */
package com.zalrano.ledflashlight.washer;

public class AdAnalytics {
    public static void reportAdViewed(String type, boolean online) {
        com.tormerio.app.analytics.EventLogger.logEvent("AcbAdNative_Viewed_In_App", type, String.valueOf(online));
    }
}

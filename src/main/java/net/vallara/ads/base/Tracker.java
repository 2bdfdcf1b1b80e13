/*
 * Static helpers that send the ads library's analytics events through EventLogger as alternating
 * key and value strings, plus a sorting of load times into coarse duration labels.
 */
package net.vallara.ads.base;

import com.tormerio.app.analytics.EventLogger;

import net.vallara.ads.core.PlacementConfig;

/**
 * The ads library's analytics events, logged through EventLogger.
 */
public class Tracker {

    /** Logs a load event of a placement: its result (or strategy), duration and ad count. */
    public static void logEvent(String event, String result, String duration, PlacementConfig placement, int count) {
        // A null placement is logged with an empty name. A null result or duration becomes the
        // text "null" through String.valueOf.
        EventLogger.logEvent(event, "placement", placement != null ? placement.getName() : "", "result", String.valueOf(result),
                "duration", String.valueOf(duration), "count", String.valueOf(count));
    }

    /** Logs an adapter event of a vendor request. */
    public static void logAdapterEvent(String event, String result, String name, String trackingInfo) {
        EventLogger.logEvent(event, "result", result, "name", name, "info", trackingInfo);
    }

    /** A duration bucket: "0-1s", "1-2s", "2-5s", "5-10s" or "10s+". */
    public static String formatDuration(long millis) {
        long[] bounds = {1000, 2000, 5000, 10000};
        String[] names = {"0-1s", "1-2s", "2-5s", "5-10s"};
        // The bounds are checked in ascending order and the first bound above millis wins. For
        // example, 1500 ms fails 1000, passes 2000 and gives "1-2s"; exactly 1000 ms also gives
        // "1-2s".
        for (int i = 0; i < bounds.length; i++) {
            if (millis < bounds[i]) {
                return names[i];
            }
        }
        return "10s+";
    }
}

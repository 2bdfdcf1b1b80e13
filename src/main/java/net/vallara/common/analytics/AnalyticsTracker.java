/*
 * Forwards app lifecycle points to EventLogger: one init event carrying the package name, then a
 * start call and an end call around each app session. The class holds no state of its own.
 */
package net.vallara.common.analytics;

import android.content.Context;

import com.tormerio.app.analytics.EventLogger;

/**
 * Ties the analytics sessions to the app's sessions.
 */
public class AnalyticsTracker {

    /** Called once per process when the application is created. */
    public static void init(Context context) {
        EventLogger.logEvent("AnalyticsTracker_Init", "process", context.getPackageName());
    }

    /** Starts an analytics session with the app session. */
    public static void onSessionStart() {
        EventLogger.startSession();
    }

    /** Ends the analytics session with the app session. */
    public static void onSessionEnd() {
        EventLogger.endSession();
    }
}

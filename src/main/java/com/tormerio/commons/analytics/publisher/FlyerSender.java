/*
 * Records attribution calls in the event log and broadcasts ACTION_RESULT at once, without any
 * network request, so receivers waiting for a result are released as soon as send runs.
 */
package com.tormerio.commons.analytics.publisher;

import android.content.Context;
import android.content.Intent;

import com.tormerio.app.analytics.EventLogger;

/**
 * Sends the install-attribution request. No attribution SDK is linked in, so the install counts as organic
 * with no data; the result broadcast still goes out, since the app and the autopilot wait for it.
 */
public class FlyerSender {
    public static final String ACTION_RESULT = "hs.app.appsflyer.result";

    /** Sends an in-app event to the attribution service; none is linked in, so it goes to the event log. */
    public static void logEvent(String name) {
        EventLogger.logEvent(name);
    }

    /** Sends the attribution request and, when it is answered, broadcasts the result in the app's package. */
    public static void send(Context context) {
        EventLogger.logEvent("FlyerSender_Send");
        // setPackage limits delivery to receivers in this app. The broadcast carries no extras, so
        // receivers get only the action.
        context.sendBroadcast(new Intent(ACTION_RESULT).setPackage(context.getPackageName()));
    }
}

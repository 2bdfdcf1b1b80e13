/*
 * Forwards every broadcast it receives, whatever its action, to the shared
 * ChargingReportNotificationManager, which reads the intent to decide what to open.
 */
package com.tormerio.chargingreport.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the clicks on the resident bar and on the report push and lets the notification manager open the report.
 */
public class ChargingReportNotificationReceiver extends BroadcastReceiver {

    /** Hands the clicked notification's action to ChargingReportNotificationManager. */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing is checked here, so an intent with any action reaches handleAction.
        ChargingReportNotificationManager.getInstance().handleAction(intent);
    }
}

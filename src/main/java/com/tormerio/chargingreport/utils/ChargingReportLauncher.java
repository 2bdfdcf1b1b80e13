/*
 * Starts the charging-report activities from the application context. Each launcher first sends
 * the EVENT_FINISH_EXISTING_CHARGING_REPORT event through NotificationCenter, then starts its
 * activity through startActivitySafely and calls dismissReport on the manager.
 * launchChargingReportActivity also saves the show time through ChargingReportPrefs.
 */
package com.tormerio.chargingreport.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.chargingreport.ChargingReport;
import com.tormerio.chargingreport.ChargingReportActivity;
import com.tormerio.chargingreport.ChargingReportManager;
import com.tormerio.chargingreport.ChargingReportPlugActivity;
import com.tormerio.chargingreport.ChargingReportUnplugActivity;
import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.utils.Logger;

public class ChargingReportLauncher {

    public static void startActivitySafely(Context context, Intent intent) {

        try {
            // A non-Activity context such as the application context needs FLAG_ACTIVITY_NEW_TASK,
            // or startActivity throws.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (RuntimeException e) {
            // Failures are logged and not rethrown, so callers carry on with their follow-up
            // steps.
            Logger.error("StartActivity", "Cannot start activity: " + intent);
        }
    }

    public static void launchChargingReportActivity(ChargingReport chargingReport) {
        // A null report leaves everything untouched: no finish event, no launch and no dismiss.
        if (chargingReport == null) {
            return;
        }
        NotificationCenter.sendNotification("EVENT_FINISH_EXISTING_CHARGING_REPORT");

        Intent chargingReportActivityIntent = new Intent(HSApplication.getAppContext(), ChargingReportActivity.class);
        chargingReportActivityIntent.putExtra("EXTRA_KEY_CHARGING_REPORT", chargingReport);
        chargingReportActivityIntent.putExtra("EXTRA_SCENE_NAME", "Charging");
        startActivitySafely(HSApplication.getAppContext(), chargingReportActivityIntent);
        // Runs even when the start failed, since startActivitySafely hides the failure.
        ChargingReportPrefs.saveLastShownTime();
        ChargingReportManager.getInstance().dismissReport();
    }

    private static void launchActivitySafely(final Intent intent) {

        startActivitySafely(HSApplication.getAppContext(), intent);


        ChargingReportManager.getInstance().dismissReport();


    }

    public static void launchUnplugActivity(ChargingReport chargingReport, String scene) {

        if (chargingReport == null) {
            return;
        }
        NotificationCenter.sendNotification("EVENT_FINISH_EXISTING_CHARGING_REPORT");
        Intent unplugActivityIntent = new Intent(HSApplication.getAppContext(), ChargingReportUnplugActivity.class);
        unplugActivityIntent.putExtra("EXTRA_KEY_CHARGING_REPORT", chargingReport);
        unplugActivityIntent.putExtra("EXTRA_SCENE_NAME", scene);
        launchActivitySafely(unplugActivityIntent);
    }

    /**
     * The plug screen gets no report extra, only the scene name.
     */
    public static void launchPlugActivity(String scene) {

        NotificationCenter.sendNotification("EVENT_FINISH_EXISTING_CHARGING_REPORT");
        Intent plugActivityIntent = new Intent(HSApplication.getAppContext(), ChargingReportPlugActivity.class);

        plugActivityIntent.putExtra("EXTRA_SCENE_NAME", scene);
        launchActivitySafely(plugActivityIntent);
    }
}

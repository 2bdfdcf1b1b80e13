/*
 * Opens the rate alert activity unless it was already opened in this process or the user has
 * tapped Rate, which AlertActivity records in the shared preference.
 */
package com.tormerio.app.alerts;

import android.content.Context;
import android.content.Intent;

import com.tormerio.app.alerts.impl.AlertActivity;
import com.tormerio.app.framework.HSApplication;
import com.tormerio.commons.utils.Preferences;

/**
 * Shows the framework's alerts on request.
 */
public class AlertAgent {
    /**
     * Static, so it resets with each new process.
     */
    private static boolean rateAlertShown;

    /** Opens the rate alert, at most once per run of the app and never again once the user has answered it. */
    public static void showRateAlert() {
        // Only the Rate button sets the answered flag; "later" or dismissing leaves it unset, so a
        // new process can show the alert again.
        if (rateAlertShown || Preferences.getDefault().getBoolean(AlertActivity.PREF_RATE_ANSWERED, false)) {
            return;
        }
        rateAlertShown = true;
        Context context = HSApplication.getAppContext();
        // The application context is not an activity, so a new task is needed.
        context.startActivity(new Intent(context, AlertActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}

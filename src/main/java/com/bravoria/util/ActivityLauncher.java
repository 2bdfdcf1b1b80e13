/*
 * Wraps activity starts so that failures are logged rather than thrown; neither method reports
 * failure to its caller.
 */
package com.bravoria.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.commons.utils.Logger;

/**
 * Starts activities without letting a missing one crash the caller.
 */
public class ActivityLauncher {

    /**
     * Starts the intent for a result; a missing or forbidden activity is logged.
     */
    public static void startActivityForResult(Activity activity, Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException | SecurityException e) {
            Logger.error("StartActivity", "Cannot start activity: " + intent);
        }
    }

    /**
     * Opens the launcher activity of the installed package; an app that is not installed is
     * logged.
     */
    public static void launchApp(String packageName) {
        // The package manager returns null when the package is not installed or has no launcher
        // activity.
        Intent intent = HSApplication.getAppContext().getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            Logger.error("StartActivity", "No launcher activity in " + packageName);
            return;
        }
        // Started from the application context, since there is no calling activity.
        DisplayUtils.startActivitySafely(HSApplication.getAppContext(), intent);
    }
}

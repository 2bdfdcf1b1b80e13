/*
 * Static checks on this app's own state. requestNotificationAccess uses hasNotificationAccess to
 * decide whether to open the access settings. It then posts a delayed task on the caller's handler
 * that shows the popup over the settings screen.
 */
package com.bravoria.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Process;
import android.support.v4.app.NotificationManagerCompat;

import com.bravoria.notification.NotificationAccessHelper;
import com.bravoria.notification.NotificationPopupManager;
import com.tormerio.commons.utils.Logger;

import java.util.List;

/**
 * Checks on the app's own state: foreground, notification access.
 */
public class AppChecker {
    /**
     * Request code of the notification access settings screen.
     */
    public static final int REQUEST_NOTIFICATION_ACCESS = 1001;

    /**
     * Delay before the access guide is put over the settings screen, in milliseconds.
     */
    private static final long GUIDE_DELAY_MS = 500;

    /**
     * Whether this process is the one the user sees now.
     */
    public static boolean isAppForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The list can be null, which falls through to false.
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only this process's entry decides. IMPORTANCE_FOREGROUND counts as foreground;
                // merely visible or lower importance counts as not.
                if (process.pid == Process.myPid()) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    /**
     * Whether the user has granted this app's notification listener access.
     */
    public static boolean hasNotificationAccess(Context context) {
        // Access counts as granted when any listener of this package is enabled.
        return NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
    }

    /**
     * Opens the notification access settings from the activity and, shortly after, puts the
     * access guide over them. With access already granted it does nothing, unless reEnable asks
     * the user to switch it again.
     */
    public static void requestNotificationAccess(final Activity activity, boolean reEnable, Handler handler, String tracker) {
        // With access granted and reEnable false, nothing opens; reEnable true opens the settings
        // anyway.
        if (hasNotificationAccess(activity) && !reEnable) {
            return;
        }
        Logger.debug("AppChecker", "request notification access from " + tracker);
        // The request code goes to the settings helper so the caller can match the result.
        NotificationAccessHelper.openAccessSettings(activity, REQUEST_NOTIFICATION_ACCESS);
        // The delay lets the settings screen come up before the popup is shown, so the popup lands
        // over it; the handler's thread runs the task.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The popup is shown with the application context rather than the activity.
                NotificationPopupManager.getInstance().show(activity.getApplicationContext());
            }
        }, GUIDE_DELAY_MS);
    }
}

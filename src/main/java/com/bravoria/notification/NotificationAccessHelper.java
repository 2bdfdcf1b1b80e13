/*
 * Opens the system notification-listener settings screen so the user can grant notification
 * access. The screen is started for a result through ActivityLauncher under the caller's request
 * code.
 */
package com.bravoria.notification;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.bravoria.util.ActivityLauncher;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationAccessHelper {
    public static final String TAG = NotificationAccessHelper.class.getSimpleName();

    /**
     * FLAG_ACTIVITY_NEW_TASK is added only when starting from outside an activity;
     * openAccessSettings passes false because it has a host activity.
     */
    private static Intent buildSettingsIntent(boolean launchOutsideApp) {
        Intent detailSettings = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        if (launchOutsideApp) {
            detailSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return detailSettings;
    }

    public static void openAccessSettings(Activity hostActivity, int requestCode) {
        ActivityLauncher.startActivityForResult(hostActivity, buildSettingsIntent(false), requestCode);
    }
}

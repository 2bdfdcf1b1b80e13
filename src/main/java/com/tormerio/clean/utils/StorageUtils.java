/*
 * Treats storage access as meaning the accessibility service is connected: the check reads
 * BoostAccessibilityService's static instance. requestAccess either runs the caller's action at
 * once or sends the user to the system accessibility settings. In the second case onGranted is
 * never run, so the caller must check again later.
 */
package com.tormerio.clean.utils;

import android.content.Intent;
import android.provider.Settings;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.clean.service.acc.BoostAccessibilityService;

/**
 * The grant that clearing caches and force-stopping apps need: the cleaner's accessibility service
 * must be on, since those jobs click through the Settings screens with it.
 */
public class StorageUtils {
    private static final StorageUtils INSTANCE = new StorageUtils();

    /** The one instance. */
    public static StorageUtils getInstance() {
        return INSTANCE;
    }

    /** True while the cleaner's accessibility service is on. */
    public static boolean isStorageAvailable() {
        return BoostAccessibilityService.getInstance() != null;
    }

    /** Runs onGranted (when given) if the service is on; otherwise opens the accessibility settings. */
    public void requestAccess(Runnable onGranted) {
        if (isStorageAvailable()) {
            if (onGranted != null) {
                onGranted.run();
            }
            return;
        }
        // NEW_TASK is required because the activity is started from the application context, not
        // from an activity.
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        HSApplication.getAppContext().startActivity(intent);
    }
}

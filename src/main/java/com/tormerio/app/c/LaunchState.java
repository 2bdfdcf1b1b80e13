/*
 * Compares the previous launch record from getDeviceLaunchInfo with the current one from
 * getAppLaunchInfo. Both checks return false when the previous record has no version code, so a
 * first-ever launch counts as neither.
 */
package com.tormerio.app.c;

import net.vallara.common.utils.AppLaunchManager;

import org.json.JSONObject;

/**
 * Launch-state flags of this launch, from AppLaunchManager's current and previous launch; valid from
 * the Application's start on, before any session.
 */
public class LaunchState {

    /** Whether this is the first launch since the version code went up (an upgrade). */
    public static boolean isFirstLaunchAfterUpgrade() {
        // Example: previous code 41 and current 42 gives true; 42 and 42 gives false, and so does
        // a downgrade from 42 to 41.
        JSONObject previous = AppLaunchManager.getDeviceLaunchInfo();
        return previous.has("appVersionCode")
                && previous.optInt("appVersionCode") < AppLaunchManager.getAppLaunchInfo().optInt("appVersionCode");
    }

    /** Whether this is the first launch since the version (code or name) changed, either way. */
    public static boolean isFirstLaunchAfterVersionChange() {
        JSONObject previous = AppLaunchManager.getDeviceLaunchInfo();
        JSONObject current = AppLaunchManager.getAppLaunchInfo();
        // Unlike the upgrade check, any difference counts: code 42 to 41 gives true, and so does a
        // changed name with the same code. optString never returns null, so equals cannot throw.
        return previous.has("appVersionCode")
                && (previous.optInt("appVersionCode") != current.optInt("appVersionCode")
                || !previous.optString("appVersion").equals(current.optString("appVersion")));
    }
}

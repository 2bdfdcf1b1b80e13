/*
 * Runs one-time preference migrations when the installed version code differs from the one
 * HSApplication recorded for the device. checkVersionUpgrade treats a missing record as version 1.
 * migrateSelectorIndex rewrites the stored screen-flash selector index and resets a wallpaper flag
 * depending on the old version.
 */
package com.zalrano.ledflashlight.washer;

import com.tormerio.commons.utils.Logger;
import com.tormerio.commons.utils.Preferences;
import android.content.Context;

import com.tormerio.app.framework.HSApplication;

public class VersionUpgrader {
    private Context context;

    VersionUpgrader(Context context) {
        this.context = context;
    }

    void checkVersionUpgrade() {
        int oldVersion;
        HSApplication.LaunchInfo deviceInfo = HSApplication.getDeviceInfo();
        if (deviceInfo == null) {
            oldVersion = 1;
        } else {
            oldVersion = deviceInfo.appVersionCode;
        }
        int newVersion = HSApplication.getAppInfo().appVersionCode;
        Logger.info("Upgrader", "Old version: " + oldVersion + ", new version: " + newVersion);
        if (oldVersion != newVersion) {
            migrateSelectorIndex(oldVersion, newVersion);
        }



    }

    private void migrateSelectorIndex(int oldVersion, int newVersion) {
        // From version 9 or lower to 10 or higher: index 0 becomes 5 and any other positive index
        // drops by one, so 3 becomes 2; a missing index, read as -1, is left alone.
        if (newVersion >= 10 && oldVersion <= 9) {
            int value = Preferences.getDefault().getInt("PREFS_SCREEN_FLASH_SELECTOR_INDEX", -1);
            if (value == 0) {
                Preferences.getDefault().putInt("PREFS_SCREEN_FLASH_SELECTOR_INDEX", 5);
            } else if (value > 0) {
                Preferences.getDefault().putInt("PREFS_SCREEN_FLASH_SELECTOR_INDEX", value - 1);
            }
        }
        // From exactly version 10: index 5 becomes 0 and any other positive index rises by one, so
        // 2 becomes 3; 0 stays 0.
        if (oldVersion == 10) {
            int value = Preferences.getDefault().getInt("PREFS_SCREEN_FLASH_SELECTOR_INDEX", -1);
            if (value == 5) {
                Preferences.getDefault().putInt("PREFS_SCREEN_FLASH_SELECTOR_INDEX", 0);
            } else if (value > 0) {
                Preferences.getDefault().putInt("PREFS_SCREEN_FLASH_SELECTOR_INDEX", value + 1);
            }
        }

        // Any old version up to 10, including a missing record read as 1, resets
        // wallpaper_first_shown to false.
        if (oldVersion <= 10) {
            Preferences.getDefault().putBoolean("wallpaper_first_shown", false);
        }
    }
}

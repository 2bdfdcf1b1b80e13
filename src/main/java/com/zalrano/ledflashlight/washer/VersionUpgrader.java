package com.zalrano.ledflashlight.washer;

import android.content.Context;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.commons.e.j;

public class VersionUpgrader {
    private Context context;

    VersionUpgrader(Context context) {
        this.context = context;
    }

    /**
     * Migrates preferences when the stored app version differs from the running one.
     */
    void checkVersionUpgrade() {
        int oldVersion;
        HSApplication.a_2 deviceInfo = HSApplication.d();
        // Missing previous version info is treated as version 1.
        if (deviceInfo == null) {
            oldVersion = 1;
        } else {
            oldVersion = deviceInfo.b;
        }
        int newVersion = HSApplication.c().b;
        com.tormerio.commons.e.f.c("Upgrader", "Old version: " + oldVersion + ", new version: " + newVersion);
        if (oldVersion != newVersion) {
            migrateSelectorIndex(oldVersion, newVersion);
        }



    }

    /**
     * From 9 or lower to 10 or higher, the selector index shifts down: 0 becomes 5 and n > 0
     * becomes n - 1 (3 becomes 2). Unset (-1) is left alone.
     */
    private void migrateSelectorIndex(int oldVersion, int newVersion) {
        if (newVersion >= 10 && oldVersion <= 9) {
            int value = j.a().a("PREFS_SCREEN_FLASH_SELECTOR_INDEX", -1);
            if (value == 0) {
                j.a().c("PREFS_SCREEN_FLASH_SELECTOR_INDEX", 5);
            } else if (value > 0) {
                j.a().c("PREFS_SCREEN_FLASH_SELECTOR_INDEX", value - 1);
            }
        }
        // From 10, 5 becomes 0 and other n > 0 become n + 1. 0 and unset are left alone.
        if (oldVersion == 10) {
            int value = j.a().a("PREFS_SCREEN_FLASH_SELECTOR_INDEX", -1);
            if (value == 5) {
                j.a().c("PREFS_SCREEN_FLASH_SELECTOR_INDEX", 0);
            } else if (value > 0) {
                j.a().c("PREFS_SCREEN_FLASH_SELECTOR_INDEX", value + 1);
            }
        }

        // Upgrades from 10 or lower reset wallpaper_first_shown to false.
        if (oldVersion <= 10) {
            j.a().c("wallpaper_first_shown", false);
        }
    }
}

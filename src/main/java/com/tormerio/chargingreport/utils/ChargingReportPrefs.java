/*
 * Stores and reads the wall-clock time in milliseconds when a charging report was last shown,
 * under one key in the default Preferences; getLastShownTime returns 0 when nothing was saved.
 */
package com.tormerio.chargingreport.utils;

import com.tormerio.commons.utils.Preferences;

public class ChargingReportPrefs {

    public static void saveLastShownTime() {
        Preferences.getDefault().putLong("PREF_KEY_LAST_SHOW_CHARGING_REPORT_TIME_MILLIS", System.currentTimeMillis());
    }

    public static long getLastShownTime() {
        return Preferences.getDefault().getLong("PREF_KEY_LAST_SHOW_CHARGING_REPORT_TIME_MILLIS", 0L);
    }

}

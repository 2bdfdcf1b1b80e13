package com.tormerio.chargingreport.utils;

import com.tormerio.commons.e.j;

public class ChargingReportPrefs {

    public static void saveLastShownTime() {
        j.a().c("PREF_KEY_LAST_SHOW_CHARGING_REPORT_TIME_MILLIS", System.currentTimeMillis());
    }

    /**
     * Returns 0 until a report has been shown and its time saved.
     */
    public static long getLastShownTime() {
        return j.a().a("PREF_KEY_LAST_SHOW_CHARGING_REPORT_TIME_MILLIS", 0L);
    }

}

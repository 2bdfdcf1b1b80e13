/*
 * Static helpers; the repeat guard keeps one timestamp shared by every caller in the process.
 */
package com.bravoria.chargingad.util;

import android.content.Context;
import android.os.SystemClock;

/**
 * Small helpers of the charging screen: a guard against double taps and the screen width.
 */
public class KeyguardUtils {

    private static long lastAcceptedTime;

    /** True when called again within 500 ms of the last call that was let through. */
    public static boolean isRapidRepeat() {
        long now = SystemClock.elapsedRealtime();
        // Zero means nothing has been accepted yet. A rejected call does not move the time, so
        // with taps every 300 ms, taps at 0 and 600 pass and the one at 300 is refused.
        if (lastAcceptedTime != 0 && now - lastAcceptedTime < 500) {
            return true;
        }
        lastAcceptedTime = now;
        return false;
    }

    /** The screen's width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}

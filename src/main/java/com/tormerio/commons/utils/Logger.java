/*
 * Writes framework logs through android.util.Log. Verbose and debug lines check isEnabled on every
 * call, which reads the app's FLAG_DEBUGGABLE; info, warn and error lines always go out. Messages
 * pass through String.valueOf, so a null message logs as "null" instead of throwing.
 */
package com.tormerio.commons.utils;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.tormerio.app.framework.HSApplication;

/**
 * The framework's log, on android.util.Log; verbose and debug lines only in debug mode.
 */
public class Logger {
    private static final String TAG = "HSLog";

    /** Whether the app is debuggable: then debug lines are written and the debug config is read. */
    public static boolean isDebugMode() {
        // False before the application context exists, so debug lines written that early are
        // dropped.
        return HSApplication.getAppContext() != null
                && (HSApplication.getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Whether verbose and debug lines are written. */
    public static boolean isEnabled() {
        return isDebugMode();
    }

    /** A verbose line. */
    public static void log(String msg) {
        log(TAG, msg);
    }

    /** A verbose line under the tag. */
    public static void log(String tag, String msg) {
        if (isEnabled()) {
            Log.v(tag, String.valueOf(msg));
        }
    }

    /** A debug line under the tag. */
    public static void debug(String tag, String msg) {
        if (isEnabled()) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    /** An info line. */
    public static void info(String msg) {
        info(TAG, msg);
    }

    /** An info line under the tag. */
    public static void info(String tag, String msg) {
        // Not gated, so info lines also appear in release builds.
        Log.i(tag, String.valueOf(msg));
    }

    /** A warning under the tag. */
    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    /** An error line. */
    public static void error(String msg) {
        error(TAG, msg);
    }

    /** An error line under the tag. */
    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}

/*
 * Gates all cleaner logging on one public static flag that is checked on every call, so it can be
 * switched at run time. Every helper goes through one of the four level methods; the start, end
 * and task helpers add a fixed prefix first. With the flag off nothing is written, but the
 * prefixed string is still built before the check.
 */
package com.tormerio.clean.utils;

import android.util.Log;

/**
 * The cleaner library's log, written to logcat under the tag "CleanLib" while {@link #enabled} is
 * set (CleanManager.setLogEnabled).
 */
public class LogUtils {
    private static final String TAG = "CleanLib";

    /** Whether the cleaner logs at all; off by default. */
    public static boolean enabled = false;

    /** Logs a debug message. */
    public static void debug(String msg) {
        if (enabled) {
            Log.d(TAG, msg);
        }
    }

    /** Logs an info message. */
    public static void info(String msg) {
        if (enabled) {
            Log.i(TAG, msg);
        }
    }

    /** Logs a warning. */
    public static void warn(String msg) {
        if (enabled) {
            Log.w(TAG, msg);
        }
    }

    /** Logs a verbose message. */
    public static void verbose(String msg) {
        if (enabled) {
            Log.v(TAG, msg);
        }
    }

    /** Logs a per-item trace message. */
    public static void trace(String msg) {
        // trace is verbose level, and log and logDebug are both debug level, so these three are
        // aliases with no filtering of their own.
        verbose(msg);
    }

    /** Logs a message. */
    public static void log(String msg) {
        debug(msg);
    }

    /** Logs a debug detail. */
    public static void logDebug(String msg) {
        debug(msg);
    }

    /** Logs the start of a step. */
    public static void logStart(String msg) {
        debug("start: " + msg);
    }

    /** Logs the end of a step. */
    public static void logEnd(String msg) {
        debug("end: " + msg);
    }

    /** Logs the start of a job's task. */
    public static void logTaskStart(String msg) {
        info("task start: " + msg);
    }

    /** Logs the end of a job's task. */
    public static void logTaskFinish(String msg) {
        info("task finish: " + msg);
    }
}

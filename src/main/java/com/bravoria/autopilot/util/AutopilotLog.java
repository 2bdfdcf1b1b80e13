/*
 * Routes the library's log lines to two places. The debug-level calls all funnel into debug(),
 * which writes to the Android log only while logEnabled is true. Info, notice, warning and error
 * lines always go to the framework Logger under the same tag. The public static flags are
 * process-wide state read elsewhere; none is set in this class, and all start false.
 */
package com.bravoria.autopilot.util;

import android.util.Log;

import com.tormerio.commons.utils.Logger;

/**
 * The autopilot library's log: debug-level lines only while logEnabled is on (CALL_SET_DEBUG_CONFIG sets it),
 * info, warnings and errors always, through the framework's Logger.
 */
public class AutopilotLog {
    /**
     * One tag for both the Android log and Logger, so filtering on it gathers lines from both.
     */
    private static final String TAG = "Autopilot";

    /** Whether debug-level lines are written. */
    public static boolean logEnabled = false;
    /** Whether request and reply JSON is written to the log. */
    public static boolean jsonFormatEnabled = false;
    /** Kept for the debug config call; a failed checkCondition is only logged. */
    public static boolean crashInDebug = false;
    /** Whether extra state is written while the config is read and fetched. */
    public static boolean verbose = false;
    /** Whether JSON is pretty-printed and uploads are dumped. */
    public static boolean verboseEnabled = false;
    /** Whether attribution data is dumped when it arrives. */
    public static boolean debugEnabled = false;
    /** Whether the whole config is dumped after each change. */
    public static boolean dumpConfig = false;

    /** A debug line. */
    public static void d(String msg) {
        debug(msg);
    }

    /** A debug line. */
    public static void debug(String msg) {
        if (logEnabled) {
            // String.valueOf turns a null message into the text "null" instead of handing null to
            // Log.d.
            Log.d(TAG, String.valueOf(msg));
        }
    }

    /** A debug line marking a step. */
    public static void trace(String msg) {
        debug(msg);
    }

    /** A debug line of detail. */
    public static void verbose(String msg) {
        debug(msg);
    }

    /** A debug line. */
    public static void log(String msg) {
        debug(msg);
    }

    /** An info line. */
    public static void info(String msg) {
        Logger.info(TAG, msg);
    }

    /** An info line marking a finished step. */
    public static void notice(String msg) {
        info(msg);
    }

    /** A warning. */
    public static void warning(String msg) {
        Logger.warn(TAG, msg);
    }

    /** An error line. */
    public static void e(String msg) {
        error(msg);
    }

    /** An error line. */
    public static void error(String msg) {
        Logger.error(TAG, msg);
    }

    /** Logs the message as a warning when the condition does not hold. */
    public static void checkCondition(boolean condition, String msg) {
        // Never throws, whatever crashInDebug holds, and the warning goes through Logger, so it
        // appears even while logEnabled is false.
        if (!condition) {
            warning(msg);
        }
    }
}

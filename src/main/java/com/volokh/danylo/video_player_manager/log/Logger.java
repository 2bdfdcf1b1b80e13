/*
 * Wraps Android's Log calls so each message carries the calling thread's numeric id, returning
 * whatever Log returns.
 */
package com.volokh.danylo.video_player_manager.log;

import android.util.Log;

public class Logger {

    public static int warning(String className, String message) {
        return Log.w(className, addThreadId(message));
    }

    private static String addThreadId(String message) {
        // Example: on thread 42 the message "start" becomes "42 start", which helps tell apart
        // lines from different threads.
        return Thread.currentThread().getId() + " " + message;
    }

    public static int info(String className, String message) {
        return Log.i(className, addThreadId(message));
    }

    public static int debug(String className, String message) {
        return Log.d(className, addThreadId(message));
    }

    public static int verbose(String className, String message) {
        return Log.v(className, addThreadId(message));
    }
}

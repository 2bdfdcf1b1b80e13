/*
 * Funnels every event overload into the map form, which writes name and parameters to the info
 * log; the session methods log fixed markers.
 */
package com.tormerio.app.analytics;

import com.tormerio.commons.utils.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * The framework's analytics events. No analytics SDK is linked in, so each event goes to the log only.
 */
public class EventLogger {

    /** Logs an event with no parameters. */
    public static void logEvent(String name) {
        // The no-parameter form logs an empty map, for example "open {}".
        logEvent(name, new HashMap<String, String>());
    }

    /** Logs an event with parameters given as key, value, key, value, ...; an odd last key is dropped. */
    public static void logEvent(String name, String... keyValues) {
        Map<String, String> params = new HashMap<>();
        // A null array logs no parameters, and an odd count drops the last key: ("a", "1", "b")
        // gives {a=1}. A repeated key keeps its last value.
        for (int i = 0; keyValues != null && i + 1 < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        logEvent(name, params);
    }

    /** Logs an event with its parameters. */
    public static void logEvent(String name, Map<String, String> params) {
        // HashMap's text form is used, so parameter order in the log is not fixed.
        Logger.info("EventLogger", name + " " + params);
    }

    /** Marks the start of an analytics session (an app session). */
    public static void startSession() {
        Logger.info("EventLogger", "session start");
    }

    /** Marks the end of an analytics session. */
    public static void endSession() {
        Logger.info("EventLogger", "session end");
    }
}

/*
 * Sends each custom event to both Crashlytics Answers and the tormerio analytics EventLogger, with
 * the same name and attribute map. The other overloads build that map either empty or from
 * alternating key and value strings.
 */
package com.zalrano.ledflashlight.washer.util;

import com.tormerio.commons.utils.Logger;
import java.util.HashMap;
import java.util.Map;

public class EventLogger {

    public static void logEvent(String name) {
        logEvent(name, new HashMap<String, String>());
    }

    public static void logEvent(String name, Map<String, String> params) {
        com.crashlytics.android.answers.CustomEvent customEvent = new com.crashlytics.android.answers.CustomEvent(name);

        // params must not be null here, because iterating a null map throws.
        for(String key:params.keySet()) {
            customEvent.putCustomAttribute(key, params.get(key));
        }

        Logger.debug("FlurryWithAnswers", name);
        com.crashlytics.android.answers.Answers.getInstance().logCustom(customEvent);

        com.tormerio.app.analytics.EventLogger.logEvent(name, params);
    }

    public static void logEvent(String name, String ... params) {
        Map<String, String> map = new HashMap<>();
        if (params != null) {
            int length = params.length;
            // An odd trailing key that has no value is dropped, so ("a","1","b") gives {a=1}. A
            // repeated key keeps its last value.
            if (length % 2 != 0) {
                length--;
            }
            for (int i = 0; i < length;) {
                // The first i++ reads the key and the second reads the value, because Java
                // evaluates arguments left to right.
                map.put(params[i++], params[i++]);
            }
        }
        logEvent(name, map);
    }
}

/*
 * Forwards topic events to AutopilotProvider through a content-provider call: the topic ID, event
 * name and optional value go into a Bundle sent under CALL_LOG_TOPIC_EVENT, and nothing comes back
 * to the caller.
 */
package com.bravoria.autopilot;

import android.os.Bundle;
import android.text.TextUtils;

import com.bravoria.autopilot.inner.AutopilotProvider;
import com.bravoria.autopilot.util.AutopilotLog;
import com.bravoria.autopilot.util.AutopilotUtils;
import net.vallara.common.utils.ProviderCallUtils;

public class TopicLogger {

    /**
     * Sends the event with no value, so EXTRA_KEY_EVENT_VALUE is left out of the Bundle.
     */
    public static void logEvent(String topicId, String eventName) {
        logEvent(topicId, eventName, null);
    }

    public static void logEvent(String topicId, String eventName, Double eventValue) {
        Bundle bundleIn = new Bundle();
        {
            // A null or empty topic ID is only logged as an error, and nothing is sent.
            if (TextUtils.isEmpty(topicId)) {
                AutopilotLog.e("topicID must not be null. (topicID: " + topicId + ")");
            } else {
                bundleIn.putString("EXTRA_KEY_TOPIC_ID", topicId);
                bundleIn.putString("EXTRA_KEY_EVENT_NAME", eventName);
                if (eventValue != null) {
                    bundleIn.putDouble("EXTRA_KEY_EVENT_VALUE", eventValue);
                }
                ProviderCallUtils.call(
                        AutopilotUtils.getProviderUri(AutopilotProvider.class),
                        "CALL_LOG_TOPIC_EVENT",
                        null,
                        bundleIn
                );
            }
        }
    }

}

/*
 * Reads a variation value for a topic from AutopilotProvider and converts it to a double or
 * boolean, falling back to the caller's default. Both getters go through fetchVariation, which
 * sends the topic ID and variation name under CALL_GET_VARIATION_TO_TEST_NOW and reads the reply
 * stored under that same key.
 */
package com.bravoria.autopilot;

import android.os.Bundle;

import com.bravoria.autopilot.inner.AutopilotProvider;
import com.bravoria.autopilot.util.AutopilotLog;
import com.bravoria.autopilot.util.AutopilotUtils;
import net.vallara.common.utils.ProviderCallUtils;

import java.io.Serializable;

public class VariationReader {

    /**
     * Integer, Double and Float values are widened, and a String is trimmed and parsed, so " 1.5 "
     * gives 1.5. A String that can't be parsed throws, is caught and leaves the default, as do
     * null and any other type.
     */
    public static double getDouble(String topicId, String variationName, double defaultValue) {
        double result = defaultValue;
        try {
            Object value = fetchVariation(topicId, variationName);
            if (null != value) {
                if (value instanceof Integer) {
                    result = (int) value;
                } else if (value instanceof Double) {
                    result = (Double) value;
                } else if (value instanceof Float) {
                    result = (Float) value;
                } else if (value instanceof String) {
                    result = Double.parseDouble(((String) value).trim());
                }
            }
        } catch (Exception e) {
            AutopilotLog.e("getDoubleToTestNow err occur, topicID:" + topicId
                    + " variationName:" + variationName
                    + " msg:" + e.toString());
        }
        return result;
    }

    /**
     * Any exception from the provider call or from reading the reply is caught, and the result is
     * then null.
     */
    private static Object fetchVariation(String topicId, String variationName) {
        Serializable result = null;
        try {
            Bundle bundleIn = new Bundle();
            {
                bundleIn.putString("EXTRA_KEY_TOPIC_ID", topicId);
                bundleIn.putString("EXTRA_KEY_VARIATION_NAME", variationName);
            }

            Bundle bundleOut = ProviderCallUtils.call(
                    AutopilotUtils.getProviderUri(AutopilotProvider.class),
                    "CALL_GET_VARIATION_TO_TEST_NOW",
                    null,
                    bundleIn
            );
            result = bundleOut.getSerializable("CALL_GET_VARIATION_TO_TEST_NOW");
        } catch (Exception e) {
            e.printStackTrace();
            AutopilotLog.d("exception:" + e.getMessage());
        }
        return result;
    }

    /**
     * A Boolean is used as is. A String is trimmed and compared to "true" ignoring case, so "TRUE
     * " gives true but "yes" gives false rather than the default. Other types keep defaultValue.
     */
    public static boolean getBoolean(String topicId, String variationName, boolean defaultValue) {
        boolean result = defaultValue;
        try {
            Object value = fetchVariation(topicId, variationName);
            if (null != value) {
                if (value instanceof Boolean) {
                    result = (boolean) value;
                } else if (value instanceof String) {
                    result = "true".equalsIgnoreCase(((String) value).trim());
                }
            }
        } catch (Exception e) {
            AutopilotLog.e("getBooleanToTestNow err occur, topicID:" + topicId
                    + " variationName:" + variationName
                    + " msg:" + e.toString());
        }
        return result;
    }

}

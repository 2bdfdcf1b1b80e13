/*
 * Holds the values of a notification's payload in one map. Each getter checks the stored type, so
 * reading a key with a different type than it was stored with gives the default or the value's
 * text.
 */
package com.tormerio.commons.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The payload that goes with a notification on the bus: named values.
 */
public class DataBundle {
    private final Map<String, Object> values = new HashMap<>();

    /** Stores a boolean under the key. */
    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    /** The boolean under the key, or the default. */
    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = values.get(key);
        // Example: after putString("k", "true"), getBoolean("k", false) returns false, because the
        // stored value is a String.
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    /** Stores a string under the key. */
    public void putString(String key, String value) {
        values.put(key, value);
    }

    /** The string under the key, or null. */
    public String getString(String key) {
        Object value = values.get(key);
        // Any stored value comes back as its toString; a stored boolean true reads as "true".
        return value != null ? value.toString() : null;
    }

    @Override
    public String toString() {
        return "DataBundle" + values;
    }
}

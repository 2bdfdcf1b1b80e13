/*
 * Reads typed values from loosely typed config maps. String values go through toString, so numbers
 * come back as their text.
 */
package com.tormerio.commons.e;

import java.util.Map;

/**
 * Reads single values out of a config map (a map of the config tree, such as one entry of a list).
 */
public class ConfigMaps {

    /** The string under the key, or null where the map has none. */
    public static String getString(Map<String, ?> map, String key) {
        Object value = map.get(key);
        return value != null ? value.toString() : null;
    }

    /** The boolean under the key ("true"/"false" strings too); false where the map has none. */
    public static boolean getBoolean(Map<String, ?> map, String key) {
        Object value = map.get(key);
        // Example: Boolean.TRUE and "TRUE" both give true, while "yes", the number 1 and a missing
        // key give false.
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }
}

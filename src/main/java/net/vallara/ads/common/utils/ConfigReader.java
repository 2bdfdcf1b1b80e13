/*
 * Walks nested maps key by key and converts the leaf to an int. It returns the default at the
 * first step that is not a map, or when the leaf is neither a number nor integer text.
 */
package net.vallara.ads.common.utils;

import java.util.Map;

/**
 * Reads values out of a config map by a path of keys.
 */
public class ConfigReader {

    /** The integer at the path in the map, or the default where it is missing or no number. */
    public static int getInt(Map<String, ?> map, int defaultValue, String... path) {
        Object node = map;
        for (String key : path) {
            if (!(node instanceof Map)) {
                return defaultValue;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        if (node instanceof Number) {
            // intValue() truncates fractions, so 2.9 gives 2. Text " 7 " is trimmed and parsed as
            // 7, while "2.9" fails to parse and gives the default.
            return ((Number) node).intValue();
        }
        try {
            return node != null ? Integer.parseInt(node.toString().trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}

/*
 * Holds the whole app config as one parsed YAML tree and answers lookups into it. load() replaces
 * the root in a single write to a volatile field. The tree is fully parsed before that write, so a
 * reader on another thread sees either the old tree or the new one. Every typed getter goes
 * through get(), which walks the path key by key, and then converts the value or falls back to the
 * default. None of them throw for a missing or mistyped value.
 */
package net.vallara.common.config;

import android.content.Context;

import org.yaml.snakeyaml.Yaml;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The one config tree of the app: a YAML map of maps read from an asset, looked up by a path of keys. Every
 * config reader of the framework and the libraries reads through this class.
 */
public class ConfigStore {
    /**
     * Starts empty, so lookups made before load() return null or their defaults.
     */
    private static volatile Map<String, ?> root = Collections.emptyMap();

    /** Reads the tree from the asset of that name; a missing or unreadable file leaves an empty tree. */
    public static void load(Context context, String assetName) {
        Map<String, ?> loaded = null;
        try (InputStream in = context.getAssets().open(assetName)) {
            // If the YAML's top level is a list or a scalar, this assignment fails with a
            // ClassCastException. The catch turns that into an empty tree, like any other read
            // error.
            loaded = new Yaml().load(in);
        } catch (Exception e) {
            android.util.Log.w("ConfigStore", "config " + assetName + " not read: " + e);
        }
        // An empty file parses to null, so null is also mapped to the empty tree.
        root = loaded != null ? loaded : Collections.<String, Object>emptyMap();
    }

    /** The value at the path, or null where a key along it is missing. */
    public static Object get(String... path) {
        Object node = root;
        for (String key : path) {
            // A path that runs through a scalar, such as "a","b" where "a" is 5, stops here with
            // null instead of throwing.
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        // With no keys the loop does not run, and the whole root is returned.
        return node;
    }

    /** The integer at the path, or the default where it is missing or no number. */
    public static int getInt(int defaultValue, String... path) {
        Object value = get(path);
        if (value instanceof Number) {
            // Numbers are truncated, so 2.9 in the YAML reads as 2. Strings such as " 42 " are
            // trimmed and parsed.
            return ((Number) value).intValue();
        }
        try {
            return value != null ? Integer.parseInt(value.toString().trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** The float at the path, or the default where it is missing or no number. */
    public static float getFloat(float defaultValue, String... path) {
        Object value = get(path);
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        try {
            return value != null ? Float.parseFloat(value.toString().trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** The boolean at the path ("true"/"false" strings too), or the default where it is missing. */
    public static boolean getBoolean(boolean defaultValue, String... path) {
        Object value = get(path);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Only the words true or false count, in any case; a string such as "1" falls back to the
        // default.
        if (value != null && ("true".equalsIgnoreCase(value.toString()) || "false".equalsIgnoreCase(value.toString()))) {
            return Boolean.parseBoolean(value.toString());
        }
        return defaultValue;
    }

    /** The string at the path, or null where it is missing or a map or list. */
    public static String getString(String... path) {
        Object value = get(path);
        // Numbers and booleans come back as their toString, so 3 gives "3".
        return value == null || value instanceof Map || value instanceof List ? null : value.toString();
    }

    /** The string at the path, or the default where it is missing. */
    public static String getStringWithDefault(String defaultValue, String... path) {
        String value = getString(path);
        return value != null ? value : defaultValue;
    }

    /** The map at the path, or an empty map where it is missing. */
    @SuppressWarnings("unchecked")
    public static Map<String, ?> getMap(String... path) {
        Object value = get(path);
        return value instanceof Map ? (Map<String, ?>) value : Collections.<String, Object>emptyMap();
    }

    /** The list at the path, or an empty list where it is missing. */
    public static List<?> getList(String... path) {
        Object value = get(path);
        return value instanceof List ? (List<?>) value : Collections.emptyList();
    }
}

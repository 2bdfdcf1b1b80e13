package net.vallara.goldeneye.config;

import java.util.Map;

/**
 * Where the ads library reads its config from: values by a path of keys, and change listeners.
 */
public interface ConfigProvider {
    /** The integer at the path, or the default. */
    int getInt(int defaultValue, String... path);

    /** The string at the path, or the default. */
    String getStringWithDefault(String defaultValue, String... path);

    /** The string at the path, or null. */
    String getString(String... path);

    /** Puts a value of the provider's own. */
    void put(String key, Object value);

    /** Adds a listener for config changes. */
    void addListener(ConfigChangeListener listener);

    /** The boolean at the path, or the default. */
    boolean getBoolean(boolean defaultValue, String... path);

    /** The map at the path. */
    Map<String, ?> getMap(String... path);

    /** Removes a listener added before. */
    void removeListener(ConfigChangeListener listener);
}

/*
 * Static entry point for ad configuration that works whether or not the ConfigStore library is
 * present. At class load it picks a ConfigAdapter only when ConfigStore can be loaded; otherwise
 * the provider is null. Every getter then returns its default, an empty string or an empty map,
 * and the other calls do nothing. setProvider lets callers swap or clear the backing provider at
 * any time.
 */
package net.vallara.ads.base.config;

import java.util.HashMap;
import java.util.Map;

import net.vallara.common.config.ConfigStore;
import net.vallara.goldeneye.config.ConfigChangeListener;
import net.vallara.goldeneye.config.ConfigProvider;

public class ConfigFacade {
    /**
     * Decided once, when this class is first initialised; later classpath changes are not
     * rechecked.
     */
    private static ConfigProvider provider = isConfigAvailable() ? new ConfigAdapter() : null;

    public static int getInt(int defaultValue, String... path) {
        return provider != null ? provider.getInt(defaultValue, path) : defaultValue;
    }

    public static String getStringWithDefault(String defaultValue, String... path) {
        return provider != null ? provider.getStringWithDefault(defaultValue, path) : defaultValue;
    }

    public static String getString(String... path) {
        // Unlike the other getters, this one has no caller-given default; it falls back to the
        // empty string.
        return provider == null ? "" : provider.getString(path);
    }

    public static void put(String key, Object value) {
        if (provider != null)
            provider.put(key, value);
    }

    public static void addListener(ConfigChangeListener listener) {
        if (provider != null)
            provider.addListener(listener);
    }

    /**
     * Passing null switches every method to its no-provider fallback. Listeners added to the old
     * provider stay with it.
     */
    public static void setProvider(ConfigProvider newProvider) {
        provider = newProvider;
    }

    public static boolean isConfigAvailable() {
        boolean available = false;
        try {
            // Touching the class literal forces the class to load. If ConfigStore is missing, a
            // NoClassDefFoundError is thrown, which is an Error and not an Exception, hence
            // catching Throwable.
            ConfigStore.class.getSimpleName();
            available = true;
        } catch (Throwable e) {
            // the config store class is not on the classpath
        }
        return available;
    }

    public static boolean getBoolean(boolean defaultValue, String... path) {
        return provider != null ? provider.getBoolean(defaultValue, path) : defaultValue;

    }

    public static Map<String, ?> getMap(String... path) {
        // Returns a fresh mutable map on each call, so callers never share one fallback instance.
        return provider == null ? new HashMap<String, Object>() :
                provider.getMap(path);
    }

    public static void removeListener(ConfigChangeListener listener) {
        if (provider != null)
            provider.removeListener(listener);
    }
}

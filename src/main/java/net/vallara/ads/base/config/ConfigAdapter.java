/*
 * Adapts the shared ConfigStore to the ConfigProvider interface that ConfigFacade uses. Reads go
 * straight to ConfigStore's static getters with the same path arguments and defaults. Change
 * listeners are bridged to EventCenter: each ConfigChangeListener gets a wrapping EventCallback
 * registered for the "hs.IS_SUCCESS" event. The wrapper is kept in a map so removeListener can
 * unregister the same callback object.
 */
package net.vallara.ads.base.config;

import java.util.HashMap;
import java.util.Map;

import net.vallara.common.config.ConfigStore;
import net.vallara.common.event.EventCallback;
import net.vallara.common.event.EventCenter;
import net.vallara.goldeneye.config.ConfigChangeListener;
import net.vallara.goldeneye.config.ConfigProvider;

class ConfigAdapter implements ConfigProvider {
    private Map<String, Object> values = new HashMap<>();
    /**
     * Keyed by the caller's listener so removeListener can find the exact EventCallback that was
     * registered.
     */
    private final Map<ConfigChangeListener, EventCallback> listeners = new HashMap<>();

    @Override
    public int getInt(int defaultValue, String... path) {
        return ConfigStore.getInt(defaultValue, path);
    }

    @Override
    public String getStringWithDefault(String defaultValue, String... path) {
        return ConfigStore.getStringWithDefault(defaultValue, path);

    }

    @Override
    public String getString(String... path) {
        return ConfigStore.getString(path);
    }

    @Override
    public void put(String key, Object value) {
        values.put(key, value);
    }

    @Override
    public void addListener(final ConfigChangeListener listener) {
        // The event name and payload are ignored; any "hs.IS_SUCCESS" event counts as a config
        // change.
        EventCallback callback = new EventCallback() {
            @Override
            public void onEvent(String event, net.vallara.common.utils.EventData parameter) {
                listener.onConfigChanged();
            }
        };
        // Adding the same listener twice replaces the map entry, but both callbacks stay
        // registered with EventCenter, and only the newer one can later be unregistered.
        listeners.put(listener, callback);
        EventCenter.register("hs.IS_SUCCESS", callback);
    }

    @Override
    public boolean getBoolean(boolean defaultValue, String... path) {
        return ConfigStore.getBoolean(defaultValue, path);
    }

    @Override
    public Map<String, ?> getMap(String... path) {
        return ConfigStore.getMap(path);
    }

    @Override
    public void removeListener(ConfigChangeListener listener) {
        // An unknown listener gives a null callback, so the call does nothing.
        EventCallback callback = listeners.remove(listener);
        if (callback != null)
            EventCenter.unregister(callback);
    }
}

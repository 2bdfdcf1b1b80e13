package net.vallara.goldeneye.config;

/**
 * Told when the config has changed.
 */
public interface ConfigChangeListener {
    /** Called after the config was reloaded. */
    void onConfigChanged();
}

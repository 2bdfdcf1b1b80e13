/*
 * Wraps the placement's "preemption" map and reads each setting from it again on every call. When
 * a key is missing the defaults are a 0 ms start delay, 1 round and 30 s between rounds.
 */
package net.vallara.ads.pool.config;

import java.util.Map;

import net.vallara.ads.common.utils.ConfigReader;

/**
 * A placement's "preemption" map: whether rounds for pricier ads run ("enabled"), the delay
 * before the first ("startDelay", ms), how many ("maxRounds") and the pause between them
 * ("roundInterval", s).
 */
public class PreemptionConfig {
    private final Map<String, ?> map;

    /** The config of the "preemption" map. */
    public PreemptionConfig(Map<String, ?> map) {
        this.map = map;
    }

    /** Whether preemption rounds run. */
    public boolean isEnabled() {
        // Only a real Boolean true turns preemption on. The string "true", a missing key or any
        // other value leaves it off.
        return Boolean.TRUE.equals(map.get("enabled"));
    }

    /** Delay before the first round, in ms. */
    public int getStartDelay() {
        return ConfigReader.getInt(map, 0, "startDelay");
    }

    /** The most rounds one load runs. */
    public int getMaxRounds() {
        return ConfigReader.getInt(map, 1, "maxRounds");
    }

    /** Pause between rounds, in s. */
    public int getRoundInterval() {
        return ConfigReader.getInt(map, 30, "roundInterval");
    }
}

/*
 * Placement config for rewarded ads, created through create(), which returns null when the config
 * map is null or empty.
 */
package net.vallara.ads.rewardad;

import java.util.Map;

import net.vallara.ads.core.PlacementConfig;

public class RewardAdConfig extends PlacementConfig {

    protected RewardAdConfig(String placementId, Map<String, ?> map) {
        super(placementId, map);
    }

    public static RewardAdConfig create(String placementName, Map<String, ?> map) {
        return map == null || map.size() == 0 ? null : new RewardAdConfig(placementName, map);
    }

}

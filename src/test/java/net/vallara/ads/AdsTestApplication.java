/*
 * Supplies the ads tests with an application whose channel string is the configName field, plus
 * builders for the maps that the loader tests pass to PlacementConfig.create.
 */
package net.vallara.ads;

import com.tormerio.app.framework.HSApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app as the ads tests start it: reads the config file named by configName (the app's
 * config-r.ya by default), and helpers to build placement configs.
 */
public class AdsTestApplication extends HSApplication {
    /** The config file read at start and on a CONFIG_CHANGED broadcast. */
    public static String configName = "config-r.ya";

    @Override
    protected String getChannel() {
        // configName is public and static, so a test can change it before the application starts.
        return configName;
    }

    /** A vendor entry of a placement config. */
    public static Map<String, Object> vendor(String vendor, double cpm, int loadCount) {
        Map<String, Object> map = new HashMap<>();
        map.put("vendor", vendor);
        map.put("cpm", cpm);
        map.put("loadCount", loadCount);
        // Each vendor gets one placement id formed from its name, for example "id-facebooknative".
        map.put("placementIds", Arrays.asList("id-" + vendor));
        return map;
    }

    /** A placement config map with the primary and secondary vendors. */
    public static Map<String, Object> placement(int poolSize, List<Map<String, Object>> primary, List<Map<String, Object>> secondary) {
        Map<String, Object> map = new HashMap<>();
        map.put("poolSize", poolSize);
        map.put("primaryVendors", primary);
        // A null secondary list becomes an empty list, so callers can pass null when there are no
        // secondary vendors.
        map.put("secondaryVendors", secondary != null ? secondary : new ArrayList<>());
        return map;
    }
}

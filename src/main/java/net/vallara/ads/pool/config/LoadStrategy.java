/*
 * Turns one placement's config map into a fixed loading plan, and builds it all in the
 * constructor. The two vendor lists are parsed by vendors(), and both numbers go through
 * ConfigReader.getInt with their defaults. The getters only hand back what was built, so a
 * strategy never changes after it is created.
 */
package net.vallara.ads.pool.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.vallara.ads.base.VendorRequest;
import net.vallara.ads.common.utils.ConfigReader;

/**
 * How a placement loads: its vendors ("primaryVendors" first, "secondaryVendors" after them), how
 * many primary loads run at once ("poolSize", 1) and how long a later slot's ads wait for the
 * slots before it ("tempInventoryTime", ms, 0).
 */
public class LoadStrategy {
    private final List<VendorRequest> primaryVendors;
    private final List<VendorRequest> secondaryVendors;
    private final int poolSize;
    private final int tempInventoryTime;

    /** The strategy of the placement's config map. */
    public LoadStrategy(String placementName, Map<String, ?> map) {
        // A missing key, or a value that is not a list, gives an empty list rather than null, so
        // callers can iterate either list without a check.
        primaryVendors = vendors(placementName, map.get("primaryVendors"));
        secondaryVendors = vendors(placementName, map.get("secondaryVendors"));
        poolSize = ConfigReader.getInt(map, 1, "poolSize");
        tempInventoryTime = ConfigReader.getInt(map, 0, "tempInventoryTime");
    }

    private static List<VendorRequest> vendors(String placementName, Object list) {
        if (!(list instanceof List)) {
            // This is the shared empty list, so a caller cannot add to the list returned for a
            // missing key.
            return Collections.emptyList();
        }
        List<VendorRequest> result = new ArrayList<>();
        for (Object entry : (List<?>) list) {
            // Entries that are not maps, such as a bare string, are skipped without notice. A list
            // of three entries where one is a string yields two requests, in config order.
            if (entry instanceof Map) {
                result.add(VendorRequest.create(placementName, (Map<String, ?>) entry));
            }
        }
        return result;
    }

    /** The vendors loaded first. */
    public List<VendorRequest> getPrimaryVendors() {
        return primaryVendors;
    }

    /** The vendors loaded once the primary ones are done. */
    public List<VendorRequest> getSecondaryVendors() {
        return secondaryVendors;
    }

    /** How many primary loads run at once. */
    public int getPoolSize() {
        return poolSize;
    }

    /** How long (ms) a later slot's ads wait for the slots before it. */
    public int getTempInventoryTime() {
        return tempInventoryTime;
    }
}

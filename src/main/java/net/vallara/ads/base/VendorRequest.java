/*
 * Wraps one vendor map from a placement's config and reads each setting from the map on every
 * call. Each getter falls back to a default where the key is missing or has the wrong type: 0
 * price, 1 load, empty ids or extras, and false for precaching. The vendor name is lowercased
 * once, at construction, and create() uses its suffix to pick the banner subclass. The only
 * mutable state is the ad lifetime, which the cache setters change and getExpiryMillis() returns
 * in milliseconds.
 */
package net.vallara.ads.base;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.vallara.ads.common.utils.ConfigReader;

/**
 * One vendor entry of a placement's config: which adapter loads it ("vendor", lowercase, e.g.
 * "facebooknative"), its price ("cpm"), how many loads a round makes ("loadCount"), the vendor's
 * ids ("placementIds"), media precaching ("preCacheImage", "preCacheVideo") and "extra" params.
 */
public class VendorRequest {
    private final String placementName;
    private final Map<String, ?> config;
    private final Vendor vendor;
    /**
     * The ad lifetime in seconds; it is one hour until a cache setter changes it.
     */
    private int expirySeconds = 3600;

    /** The request for one vendor map of the named placement. */
    public VendorRequest(String placementName, Map<String, ?> config) {
        this.placementName = placementName;
        // A null map is replaced by an empty one, so every getter can look keys up without a null
        // check and falls back to its default.
        this.config = config != null ? config : Collections.<String, Object>emptyMap();
        Object name = this.config.get("vendor");
        this.vendor = new Vendor(name != null ? name.toString().toLowerCase() : "");
    }

    /** A BannerVendorRequest for banner vendors (name ending in "banner"), else a VendorRequest. */
    public static VendorRequest create(String placementName, Map<String, ?> config) {
        // The plain request is built first only to read the lowercased vendor name. For a banner
        // vendor it is discarded and a second object is built from the same arguments; for
        // example, a vendor value "FooBanner" becomes "foobanner" and gets a BannerVendorRequest.
        VendorRequest request = new VendorRequest(placementName, config);
        return request.vendor.getName().endsWith("banner") ? new BannerVendorRequest(placementName, config) : request;
    }

    /** The name of this entry ("name", else the vendor's name). */
    public String getName() {
        Object name = config.get("name");
        return name != null ? name.toString() : vendor.getName();
    }

    /** The vendor that serves this entry. */
    public Vendor getVendor() {
        return vendor;
    }

    /** The price of this vendor's ads. */
    public float getCpm() {
        Object cpm = config.get("cpm");
        // Any Number type is accepted, so an integer 2 in the config yields 2.0. A string such as
        // "2.5" is not parsed and gives 0.
        return cpm instanceof Number ? ((Number) cpm).floatValue() : 0f;
    }

    /** How many ads one load asks of this vendor (at least 1 by default). */
    public int getLoadCount() {
        // Unlike getCpm(), this accepts a numeric string too, because ConfigReader parses text. A
        // missing or unparsable value gives 1.
        return ConfigReader.getInt(config, 1, "loadCount");
    }

    /** The whole vendor map. */
    public Map<String, ?> getConfig() {
        return config;
    }

    /** The "extra" map, empty when missing. */
    public Map<String, ?> getExtraParams() {
        Object extra = config.get("extra");
        return extra instanceof Map ? (Map<String, ?>) extra : Collections.<String, Object>emptyMap();
    }

    /** What the tracker logs about this request: placement and vendor. */
    public String getTrackingInfo() {
        return placementName + "/" + vendor.getName();
    }

    /** The vendor's ids, in order. */
    public String[] getPlacementIds() {
        Object ids = config.get("placementIds");
        // Anything other than a List, including a single string id, yields an empty array.
        if (!(ids instanceof List)) {
            return new String[0];
        }
        List<?> list = (List<?>) ids;
        String[] result = new String[list.size()];
        for (int i = 0; i < result.length; i++) {
            // Each element is turned into text with String.valueOf, so a numeric id 123 becomes
            // "123" and a null element becomes "null".
            result[i] = String.valueOf(list.get(i));
        }
        return result;
    }

    /** The name of the placement this request belongs to. */
    public String getPlacementName() {
        return placementName;
    }

    /** Whether images are fetched with the ad. */
    public boolean isPreCacheImage() {
        return Boolean.TRUE.equals(config.get("preCacheImage"));
    }

    /** Whether videos are fetched with the ad. */
    public boolean isPreCacheVideo() {
        return Boolean.TRUE.equals(config.get("preCacheVideo"));
    }

    /** Sets the cache policy; the first value is the ads' lifetime in seconds. */
    public void setCacheConfig(int expirySeconds, int maxCount, int minCount, int refreshSeconds) {
        this.expirySeconds = expirySeconds;
    }

    /** Sets the cache policy; the first value is the ads' lifetime in seconds. */
    public void setCacheConfig(int expirySeconds, int maxCount, int minCount) {
        this.expirySeconds = expirySeconds;
    }

    /** Sets the cache limits; the first value is the ads' lifetime in seconds. */
    public void setCacheLimits(int expirySeconds, int maxCount, int minCount) {
        this.expirySeconds = expirySeconds;
    }

    /** How long an ad of this vendor stays usable, in ms. */
    public long getExpiryMillis() {
        // The long literal makes the product a long; 3600 s gives 3600000 ms.
        return expirySeconds * 1000L;
    }

    /** A vendor (ad network) by name. */
    public static class Vendor {
        private final String name;

        Vendor(String name) {
            this.name = name;
        }

        /** The lowercase vendor name of the config. */
        public String getName() {
            return name;
        }
    }
}

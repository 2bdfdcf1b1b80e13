/*
 * Reads the banner's size from the request's config map on each getBannerSize() call, passing 320
 * and 50 to ConfigReader.getInt as the width's and height's defaults; BannerSize is an immutable
 * pair.
 */
package net.vallara.ads.base;

import java.util.Map;

import net.vallara.ads.common.utils.ConfigReader;

/**
 * A vendor entry of a banner vendor, with the banner's size ("bannerSize": width, height; 320x50
 * by default).
 */
public class BannerVendorRequest extends VendorRequest {

    /** The request for one banner vendor map of the named placement. */
    public BannerVendorRequest(String placementName, Map<String, ?> config) {
        super(placementName, config);
    }

    /** The banner's size in dp. */
    public BannerSize getBannerSize() {
        // The keys "bannerSize" then "width" or "height" name a nested value of the config; a new
        // BannerSize is built on every call.
        return new BannerSize(ConfigReader.getInt(getConfig(), 320, "bannerSize", "width"),
                ConfigReader.getInt(getConfig(), 50, "bannerSize", "height"));
    }

    /** A banner's width and height. */
    public static class BannerSize {
        private final int width;
        private final int height;

        /**
         * Package-private: outside this package a size is obtained only through getBannerSize().
         */
        BannerSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /** Width in dp. */
        public int getWidth() {
            return width;
        }

        /** Height in dp. */
        public int getHeight() {
            return height;
        }
    }
}

// Stand-in for Amazon's DTB (Transparent Ad Marketplace) SDK, which no registry serves at the version these slices come from.
package com.amazon.device.ads;

/**
 * Makes loggers.
 */
class MobileAdsLoggerFactory {
    /** A logger with the tag. */
    MobileAdsLogger createMobileAdsLogger(String tag) {
        return new MobileAdsLogger(tag);
    }
}

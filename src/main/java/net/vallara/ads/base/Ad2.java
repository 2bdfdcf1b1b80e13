/*
 * Adds nothing to Ad and serves as the shared type that Adapter.notifySuccess() accepts.
 */
package net.vallara.ads.base;

/**
 * An ad that a placement hands out: a native ad (AdItem) or a banner (BannerAd).
 */
public abstract class Ad2 extends Ad {

    /** An ad loaded for the request. */
    public Ad2(VendorRequest vendorRequest) {
        super(vendorRequest);
    }
}

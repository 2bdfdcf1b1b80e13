/*
 * Leaves rendering to the vendor subclass's getView(); destroy() only forwards to Ad.release(),
 * which drops click listeners and this ad's pending expiry callbacks.
 */
package net.vallara.ads.base;

import android.content.Context;
import android.view.View;

/**
 * A banner ad: a view the vendor renders.
 */
public abstract class BannerAd extends Ad2 {

    /** A banner loaded for the request. */
    public BannerAd(VendorRequest vendorRequest) {
        super(vendorRequest);
    }

    /** The banner's view. */
    public abstract View getView(Context context);

    /** Releases the banner; it is not shown again. */
    public void destroy() {
        release();
    }
}

// Stand-in for Amazon's DTB (Transparent Ad Marketplace) SDK, which no registry serves at the version these slices come from.
package com.amazon.device.ads;

import android.content.Context;

/**
 * Controls one ad of a size.
 */
class AdController {
    /** A controller for the size. */
    AdController(Context context, AdSize size) {
    }
}

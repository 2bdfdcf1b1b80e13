// Stand-in for Amazon's DTB (Transparent Ad Marketplace) SDK, which no registry serves at the version these slices come from.
package com.amazon.device.ads;

import android.content.Context;

/**
 * The app's registration with the SDK; records nothing.
 */
public class AdRegistration {
    /** Registers the app; does nothing here. */
    public static void registerApp(Context context) {
    }
}

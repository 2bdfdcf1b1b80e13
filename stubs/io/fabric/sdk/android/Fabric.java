// Stand-in for Fabric's io.fabric.sdk.android.Fabric (the Fabric SDK is not on Maven Central): starts nothing, records nothing.
package io.fabric.sdk.android;

import android.content.Context;

/** Fabric's entry point. */
public class Fabric {
    /** Starts the kits; the stand-in does nothing. */
    public static void with(Context context, Kit... kits) {
    }
}

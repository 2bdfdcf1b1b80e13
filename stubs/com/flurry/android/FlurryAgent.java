// Stand-in for Flurry Analytics 8.2.0 (com.flurry.android.FlurryAgent), which no registry serves.
package com.flurry.android;

import android.content.Context;

/**
 * Flurry's entry point; records nothing.
 */
public class FlurryAgent {
    /** Starts the SDK with the app's key; does nothing here. */
    public static void init(Context context, String apiKey) {
    }
}

// Stand-in for Google Mobile Ads (play-services-ads), which Maven Central does not serve; these are the names its slices in this tree use.
package com.google.android.gms.internal;

import android.view.View;

/**
 * Shows ads in views; retries (ll) come back here.
 */
public class lk {
    /** Retries showing the ad in the view; this stand-in shows none. */
    static void access$3000(lk owner, View view, cw ad, int retriesLeft) {
    }
}

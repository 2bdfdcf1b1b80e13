// Stand-in for Google Mobile Ads (play-services-ads), which Maven Central does not serve; these are the names its slices in this tree use.
package com.google.android.gms.ads.doubleclick;

import com.google.android.gms.internal.cw;

/**
 * A publisher ad request.
 */
public final class d {
    private final cw request = new cw();

    /** The request in the SDK's internal form. */
    public cw h() {
        return request;
    }
}

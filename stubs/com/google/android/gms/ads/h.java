// Stand-in for Google Mobile Ads (play-services-ads), which Maven Central does not serve; these are the names its slices in this tree use.
package com.google.android.gms.ads;

/**
 * A video listener of a mediated ad.
 */
public class h {
}

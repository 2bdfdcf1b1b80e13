// Stand-in for Google Mobile Ads (play-services-ads), which Maven Central does not serve; these are the names its slices in this tree use.
package com.google.android.gms.internal;

/**
 * An ad request in the SDK's internal form.
 */
public class cw {
}

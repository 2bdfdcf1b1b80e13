// Stand-in for Google Mobile Ads (play-services-ads), which Maven Central does not serve; these are the names its slices in this tree use.
package com.google.android.gms.internal;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a class of the SDK's public surface.
 */
@Target(ElementType.TYPE)
public @interface arw {
}

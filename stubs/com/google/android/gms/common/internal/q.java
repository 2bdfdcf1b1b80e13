// Stand-in for Google Mobile Ads (play-services-ads), which Maven Central does not serve; these are the names its slices in this tree use.
package com.google.android.gms.common.internal;

/**
 * Argument checks.
 */
public final class q {
    /** The value, or a NullPointerException with the message when it is null. */
    public static <T> T a(T value, Object message) {
        if (value == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return value;
    }
}

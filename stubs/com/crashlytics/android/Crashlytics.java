// Stand-in for com.crashlytics.android.Crashlytics (not on Maven Central): records nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/** The crash reporting kit. */
public class Crashlytics extends Kit {
    private static final Crashlytics INSTANCE = new Crashlytics();

    /** The kit's instance. */
    public static Crashlytics getInstance() {
        return INSTANCE;
    }

    /** Reports a caught exception; the stand-in records nothing. */
    public static void logException(Throwable throwable) {
    }
}

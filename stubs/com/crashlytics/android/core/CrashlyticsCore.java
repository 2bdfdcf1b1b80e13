// Stand-in for com.crashlytics.android.core.CrashlyticsCore (not on Maven Central): records nothing.
package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

/** The crash reporting core kit. */
public class CrashlyticsCore extends Kit {
    private static final CrashlyticsCore INSTANCE = new CrashlyticsCore();

    /** The kit's instance. */
    public static CrashlyticsCore getInstance() {
        return INSTANCE;
    }

    /** Reports a caught exception; the stand-in records nothing. */
    public void logException(Throwable throwable) {
    }
}

// Stand-in for com.crashlytics.android.answers.Answers (not on Maven Central): records nothing.
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

/** The analytics kit. */
public class Answers extends Kit {
    private static final Answers INSTANCE = new Answers();

    /** The kit's instance. */
    public static Answers getInstance() {
        return INSTANCE;
    }

    /** Logs a custom event; the stand-in records nothing. */
    public void logCustom(CustomEvent event) {
    }
}

// Stand-in for com.crashlytics.android.answers.CustomEvent (not on Maven Central): holds nothing.
package com.crashlytics.android.answers;

/** A named analytics event. */
public class CustomEvent {
    /** An event of that name. */
    public CustomEvent(String name) {
    }

    /** Adds an attribute; the stand-in keeps nothing. */
    public CustomEvent putCustomAttribute(String key, String value) {
        return this;
    }
}

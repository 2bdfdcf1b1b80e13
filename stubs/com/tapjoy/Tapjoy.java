// Stand-in for the Tapjoy SDK's Tapjoy class (com.tapjoy, not served by Maven Central): it records
// nothing, and connect() always fails, posted to the main Looper.
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

/**
 * The Tapjoy calls the install reporter makes.
 */
public final class Tapjoy {

    private Tapjoy() {
    }

    /** Reports connect failure to the listener, posted to the main Looper. */
    public static void connect(Context context, String sdkKey, Hashtable<String, ?> flags,
                               final TJConnectListener listener) {
        // The key and flags are ignored; only the listener is used.
        new Handler(Looper.getMainLooper()).post(listener::onConnectFailure);
    }

    /** Records nothing. */
    public static void actionComplete(String actionId) {
    }

    /** Does nothing. */
    public static void setDebugEnabled(boolean enabled) {
    }
}

/*
 * Caches the push token from the default preferences at init. getPushSummary returns that cached
 * copy, so a token stored later is not seen until init runs again.
 */
package com.tormerio.app.push.impl;

import com.tormerio.commons.utils.Preferences;

/**
 * The app's push registration. No push service is linked in, so the device has a token only where one was stored.
 */
public class PushManager {
    static final String PREF_PUSH_TOKEN = "hs.app.push.token";
    /**
     * Starts empty, so getPushSummary before init returns no token.
     */
    private static String token = "";

    /** Reads the stored push token; called once in the main process when the application is created. */
    public static void init() {
        token = Preferences.getDefault().getString(PREF_PUSH_TOKEN, "");
    }

    /** The push token sent with events as the device token; empty when the device has none. */
    public static String getPushSummary() {
        return token;
    }
}

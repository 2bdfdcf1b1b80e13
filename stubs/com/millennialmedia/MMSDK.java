// Stand-in for the Millennial Media (Nexage) SDK 6.x (com.millennialmedia.MMSDK), which no registry serves.
package com.millennialmedia;

import android.app.Application;

/**
 * The SDK's entry point; records nothing.
 */
public class MMSDK {
    /** Starts the SDK; does nothing here. */
    public static void initialize(Application application) {
    }

    /** Sets the app's info; does nothing here. */
    public static void setAppInfo(AppInfo appInfo) {
    }
}

/*
 * Static holder of a Context for the net.vallara code: init stores the application context, and
 * getContext falls back to HSApplication's until init has run.
 */
package net.vallara.common.utils;

import android.content.Context;

import com.tormerio.app.framework.HSApplication;

/**
 * The application context and the analytics switch, for the net.vallara libraries.
 */
public class AppContextHolder {
    private static Context context;

    /** Sets the application context the libraries use; until then they use HSApplication's. */
    public static void init(Context appContext) {
        // Taking getApplicationContext keeps an Activity passed to init from being held for the
        // life of the process.
        context = appContext.getApplicationContext();
    }

    /** The application context given to init, else HSApplication's. */
    public static Context getContext() {
        return context != null ? context : HSApplication.getAppContext();
    }

    /** Whether analytics is off: nothing in this app turns it off. */
    public static boolean isAnalyticsDisabled() {
        return false;
    }
}

package net.vallara.common.utils;

import android.content.Context;

import com.tormerio.app.framework.HSApplication;

/**
 * The application context and the analytics switch, for the net.vallara libraries.
 */
public class AppContextHolder {

    /** The application context (HSApplication's). */
    public static Context getContext() {
        return HSApplication.getAppContext();
    }

    /** Whether analytics is off: nothing in this app turns it off. */
    public static boolean isAnalyticsDisabled() {
        return false;
    }
}

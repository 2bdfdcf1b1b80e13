package net.vallara.common.session;

import android.app.Activity;

/**
 * Static entry points that forward to SessionClient, which reaches the session state through the
 * content provider. The synchronized keyword orders these calls within one process only.
 */
public class SessionFacade {

    public static synchronized void onActivityStart(Activity activity) {
        SessionClient.notifyActivityStart(activity);
    }

    public static synchronized void onActivityStop(Activity activity, boolean isBackPressed) {
        SessionClient.notifyActivityStop(activity, isBackPressed);
    }


    ////////// proxy methods start

    public static synchronized void onActivityResume(Activity activity) {
        // intentionally empty
    }

    public static synchronized void onActivityPause(Activity activity) {
        // intentionally empty
    }
    ////////// proxy methods end



    /**
     * Delegates to {@link SessionClient#getCurrentSessionId()}
     * @return
     */
    public static int getSessionId() {
        // Returns 0 when the provider call yields no bundle.
        return SessionClient.getCurrentSessionId();
    }


    /**
     * Delegates to {@link SessionClient#getTotalUsageSeconds()}
     * @return
     */
    public static float getTotalUsageSeconds() {
        return SessionClient.getTotalUsageSeconds();
    }


    /**
     * Delegates to {@link SessionClient#getFirstSessionStartTime()}
     * @return
     */
    public static long getFirstSessionStartTime() {
        return SessionClient.getFirstSessionStartTime();
    }
}

/*
 * Counts the started activities of this process and forwards starts and stops to SessionFacade,
 * while create and destroy are only logged. Session state is read from SessionManager, not from
 * the local count. So hasVisibleActivity and isSessionStarted can disagree: this process may show
 * nothing while a session is active. Each onStarted must be paired with one onStopped for the
 * count to stay right.
 */
package com.tormerio.app.framework;

import android.app.Activity;

import com.tormerio.commons.utils.Logger;

import net.vallara.common.session.SessionFacade;
import net.vallara.common.session.SessionManager;

/**
 * Told by the HS* activity bases of their lifecycle; the app session itself is kept by
 * {@link SessionManager}, reached through the session provider so that every process counts.
 */
public class ActivityTracker {
    /** {@link #getSessionState()} while a session is active. */
    public static final int SESSION_STATE_ACTIVE = 1;
    /** {@link #getSessionState()} while no session is active. */
    public static final int SESSION_STATE_INACTIVE = 0;

    /**
     * Started minus stopped activities in this process. It is not synchronized; lifecycle
     * callbacks arrive on the main thread.
     */
    private static int startedActivities;

    /** An activity was created. */
    public static void onCreated(Activity activity) {
        Logger.debug("ActivityTracker", "created " + activity);
    }

    /** An activity became visible: the first one starts the session. */
    public static void onStarted(Activity activity) {
        // Counted before the facade is told, so hasVisibleActivity is already true while the
        // session starts.
        startedActivities++;
        SessionFacade.onActivityStart(activity);
    }

    /** An activity is no longer visible; back or home on the last one ends the session, else after the timeout. */
    public static void onStopped(Activity activity, boolean backPressed) {
        // Clamped so that a stop without a matching start leaves the count at 0 rather than -1;
        // that stop is still passed on to the facade.
        startedActivities = Math.max(0, startedActivities - 1);
        SessionFacade.onActivityStop(activity, backPressed);
    }

    /** An activity was destroyed. */
    public static void onDestroyed(Activity activity) {
        Logger.debug("ActivityTracker", "destroyed " + activity);
    }

    /** {@link #SESSION_STATE_ACTIVE} while the app session is on, else {@link #SESSION_STATE_INACTIVE}. */
    public static int getSessionState() {
        return isSessionStarted() ? SESSION_STATE_ACTIVE : SESSION_STATE_INACTIVE;
    }

    /** Whether the app session is on. */
    public static boolean isSessionStarted() {
        return SessionManager.getInstance().isSessionActive();
    }

    /** Whether an activity of this process is started (visible). */
    public static boolean hasVisibleActivity() {
        return startedActivities > 0;
    }
}

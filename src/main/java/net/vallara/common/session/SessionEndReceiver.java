/*
 * A stateless broadcast receiver that forwards every broadcast it gets to the SessionManager
 * singleton's endSession2, without reading the intent or its action.
 */
package net.vallara.common.session;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Ends the session when the alarm that SessionManager sets on the last activity's stop fires
 * (action acb.app.session.PENDING_SESSION_END).
 */
public class SessionEndReceiver extends BroadcastReceiver {
    /** Ends the session that the timeout has run out on. */
    @Override
    public void onReceive(Context context, Intent intent) {
        SessionManager.getInstance().endSession2();
    }
}

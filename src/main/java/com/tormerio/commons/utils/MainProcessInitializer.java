/*
 * Turns the system's screen-on and screen-off broadcasts into bus notifications named
 * ACTION_SCREEN_ON and ACTION_SCREEN_OFF, with no payload.
 */
package com.tormerio.commons.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.commons.notification.NotificationCenter;

/**
 * Sets up what only the main process does: the screen broadcasts, which reach only receivers registered at
 * run time, go onto the bus as ACTION_SCREEN_ON and ACTION_SCREEN_OFF.
 */
public class MainProcessInitializer {

    /** Registers the screen receiver; called once when the application is created. */
    public static void initialize() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Registered on the application context and never unregistered, so it lasts as long as the
        // process. Calling initialize twice registers a second receiver, and every notification is
        // then sent twice.
        HSApplication.getAppContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any action other than SCREEN_ON maps to ACTION_SCREEN_OFF, and the filter lets
                // only these two actions through. The receiver runs on the main thread, so the bus
                // delivers inline.
                NotificationCenter.sendNotification(Intent.ACTION_SCREEN_ON.equals(intent.getAction())
                        ? "ACTION_SCREEN_ON" : "ACTION_SCREEN_OFF");
            }
        }, filter);
    }
}

/*
 * Forwards every broadcast to the shared toolbar object, passing the application context rather
 * than the short-lived receiver context.
 */
package com.zalrano.ledflashlight.washer.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrano.ledflashlight.washer.manager.NotificationToolbar;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationToolbar.getInstance().handleAction(context.getApplicationContext(), intent);
    }
}

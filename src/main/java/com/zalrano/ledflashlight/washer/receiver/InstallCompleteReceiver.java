/*
 * Rebuilds the toolbar notification whenever this receiver fires, ignoring the intent's action and
 * extras.
 */
package com.zalrano.ledflashlight.washer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrano.ledflashlight.washer.manager.NotificationToolbar;

public class InstallCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationToolbar.getInstance().refreshNotification();
    }
}

/*
 * Restarts background work on every broadcast this receiver gets. If either feature setting is on,
 * it starts two services and, from Lollipop on, a third; below Lollipop it instead sets an alarm
 * that sends this receiver an "Alarm" broadcast 10 s later. Because that broadcast comes back
 * here, the alarm repeats while a feature stays enabled. Every broadcast, whatever the settings,
 * is then passed to the power dispatcher.
 */
package com.zalrano.ledflashlight.washer.receiver;

import com.tormerio.commons.utils.Logger;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zalrano.ledflashlight.washer.lockscreen.LockJobService;
import com.zalrano.ledflashlight.washer.lockscreen.LockService;
import com.zalrano.ledflashlight.washer.service.DaemonService;
import com.zalrano.ledflashlight.washer.util.WasherSettings;

public class DaemonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("DaemonReceiver", "Received broadcast message, action = " + intent.getAction() + ", starting service DaemonService");
        if (WasherSettings.isCallReminderEnabled() || WasherSettings.isLockScreenModuleEnabled()) {
            Intent instantServiceIntent = new Intent(context, DaemonService.class);
            context.startService(instantServiceIntent);
            Intent lockerServiceIntent = new Intent(context, LockService.class);
            context.startService(lockerServiceIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Intent jobIntent = new Intent(context, LockJobService.class);
                context.startService(jobIntent);
            } else {
                scheduleAlarm(context);
            }
        }

        // Runs outside the settings check, so power events are handled even when both features are
        // off.
        PowerActionDispatcher.dispatch(context, intent);
    }

    /**
     * Fixed request code 291 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a new call
     * replaces the pending alarm instead of adding another.
     */
    public static void scheduleAlarm(Context context) {
        Logger.debug("DaemonReceiver", "sendAlarm broadcast message");
        Intent intent = new Intent(context, DaemonReceiver.class);
        intent.setAction("Alarm");
        PendingIntent pending = PendingIntent.getBroadcast(context, 291, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmmanager = (AlarmManager) (context.getSystemService(Context.ALARM_SERVICE));
        // RTC_WAKEUP fires at wall-clock time 10 000 ms from now and wakes the device if it
        // sleeps.
        alarmmanager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10000,
                pending);
    }
}

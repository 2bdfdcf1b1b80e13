/*
 * Builds and posts two notifications, a resident charging-state bar and a charging-report push,
 * both with custom RemoteViews whose taps broadcast an action to
 * ChargingReportNotificationReceiver. handleAction interprets those actions: it closes system
 * dialogs, logs an event, and opens the matching report screen at once, or, when the keyguard is
 * locked, starts DismissKeyguardActivity and gives the launch to UnlockTaskRunner with a 30-second
 * window. The singleton keeps the report passed to showChargingReportPush, which a later push tap
 * launches. Each push is cancelled on its own three minutes after it is shown.
 */
package com.tormerio.chargingreport.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.chargingreport.ChargingReport;
import com.tormerio.chargingreport.ChargingReportManager;
import com.tormerio.chargingreport.R;
import com.tormerio.chargingreport.UnlockTaskRunner;
import com.tormerio.chargingreport.utils.ChargingReportLauncher;
import com.tormerio.chargingreport.utils.DeviceUtils;
import com.tormerio.chargingreport.utils.DismissKeyguardActivity;
import com.tormerio.commons.utils.Logger;
import com.tormerio.libcharging.BatteryMonitor;

public class ChargingReportNotificationManager {


    /**
     * Fixed IDs make a repeated notify replace the same entry and let the cancel methods remove
     * it.
     */
    public static final int NOTIFICATION_ID_RESIDENT_CHARGING_STATE = 2030;
    public static final int NOTIFICATION_ID_CHARGING_REPORT_PUSH = 2031;
    private static final String TAG = NotificationManager.class.getSimpleName();
    /**
     * volatile is needed for the double-checked locking in getInstance, so other threads never see
     * a half-built instance.
     */
    private static volatile ChargingReportNotificationManager instance = null;

    private NotificationManager notificationManager;
    /**
     * Set only by showChargingReportPush and read when the push is tapped; while it is null,
     * launchUnplugActivity returns without starting anything.
     */
    private ChargingReport chargingReport;
    private Context context;

    private ChargingReportNotificationManager() {
        context = HSApplication.getAppContext();
    }

    private PendingIntent buildActionPendingIntent(String action) {
        // Casting the millisecond clock to int keeps its low 32 bits; the value only serves to
        // vary the request code from call to call.
        int requestCode = (int) System.currentTimeMillis();

        Intent intent = new Intent(context, ChargingReportNotificationReceiver.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static ChargingReportNotificationManager getInstance() {
        if (instance == null) {
            synchronized (ChargingReportNotificationManager.class) {
                if (instance == null) {
                    instance = new ChargingReportNotificationManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns false when cancel throws; the callers here ignore the result.
     */
    private static boolean cancelNotification(int id) {
        NotificationManager notificationManager = getNotificationManager(HSApplication.getAppContext());
        try {
            notificationManager.cancel(id);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean postNotification(int id, Notification notification) {
        // A null notification comes from a builder whose build threw; nothing is posted and false
        // is returned.
        if (notification == null) {
            return false;
        }

        NotificationManager notificationManager = getNotificationManager(HSApplication.getAppContext());
        try {
            notificationManager.notify(id, notification);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification buildResidentNotification() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_bar_charging_state);
        remoteViews.setOnClickPendingIntent(R.id.charging_state_button, buildActionPendingIntent("action_charging_state_bar"));
        remoteViews.setOnClickPendingIntent(R.id.content_view, buildActionPendingIntent("action_charging_state_bar"));

        int level = BatteryMonitor.getInstance().getLevel();

        // For level 57 the title resource is formatted with "57%".
        String levelString = String.valueOf(level) + "%";
        String title = HSApplication.getAppContext().getString(R.string.acb_charging_report_notification_resident_bar_title, levelString);


        String subtitle;
        // A level of 100 or more is shown as fully charged, whatever the remaining-time estimate
        // says.
        if (level >= 100) {
            subtitle = HSApplication.getAppContext().getString(R.string.acb_charging_report_fully_charged);
        } else {

            int totalMinutes = BatteryMonitor.getInstance().getRemainingMinutes();

            // A zero or negative estimate is also shown as fully charged, so no "0 minutes left"
            // text appears.
            if (totalMinutes <= 0) {
                subtitle = HSApplication.getAppContext().getString(R.string.acb_charging_report_fully_charged);
            } else {
                // Minutes become milliseconds for formatDuration: 90 gives 5,400,000 ms, which
                // formats as 1 hour and 30 minutes.
                String formatTime = DeviceUtils.formatDuration(totalMinutes * 60000L);
                subtitle = HSApplication.getAppContext().getString(R.string.acb_charging_report_fully_charge_left, formatTime);
            }

        }


        remoteViews.setTextViewText(R.id.charging_state_title, title);
        remoteViews.setTextViewText(R.id.charging_state_subtitle, subtitle);


        Notification notification = null;
        try {
            // Ongoing with when=0; any exception from the builder leaves the result null, and
            // postNotification then posts nothing.
            notification = new NotificationCompat.Builder(context)
                    .setOngoing(true)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setSmallIcon(R.drawable.charging_report_notification_resident_bar_small_icon).setWhen(0L)
                    .setContent(remoteViews)
                    .build();
        } catch (Exception ignored) {

        }

        return notification;
    }


    /**
     * Uses the same view IDs as the resident bar but a different layout and tap action.
     */
    private Notification buildPushNotification() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_bar_charging_report_push);
        remoteViews.setOnClickPendingIntent(R.id.charging_state_button, buildActionPendingIntent("action_charging_report_push"));
        remoteViews.setOnClickPendingIntent(R.id.content_view, buildActionPendingIntent("action_charging_report_push"));

        Notification notification = null;
        try {
            notification = new NotificationCompat.Builder(context)
                    .setOngoing(true)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setSmallIcon(R.drawable.charging_report_notification_push_small_icon).setWhen(0L)
                    .setContent(remoteViews)
                    .build();
        } catch (Exception ignored) {

        }

        return notification;
    }

    /**
     * Collapses the notification shade and other system dialogs.
     */
    private void sendCloseSystemDialogs() {
        Intent closeDialogIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(closeDialogIntent);
    }

    void handleAction(Intent intent) {
        // The shade is closed first so that the screen being launched is not hidden behind it.
        sendCloseSystemDialogs();
        String action = intent.getAction();
        assert action != null;
        switch (action) {
            case "action_charging_report_push":
                ChargingReportManager.getInstance().logEvent("ChargeReport_Report_Clicked", true);
                // The fallback of false means a failed reflective check counts as unlocked, and
                // the screen is launched directly.
                if (DeviceUtils.isKeyguardLockedCompat(HSApplication.getAppContext(), false)) {
                    DismissKeyguardActivity.startIfKeyguardLocked(context);
                    // The task runs only if the user unlocks within 30 s; scheduling replaces a
                    // task left by any earlier tap.
                    UnlockTaskRunner.schedulePendingTask(new Runnable() {
                        @Override
                        public void run() {
                            // The push is removed only at launch, so it stays visible while the
                            // device is still locked.
                            cancelPushNotification();
                            ChargingReportLauncher.launchUnplugActivity(chargingReport, "Unplug_Locked");
                        }
                    }, 30000L);

                } else {
                    cancelPushNotification();
                    ChargingReportLauncher.launchUnplugActivity(chargingReport, "Unplug_Unlocked");
                }
                break;
            case "action_charging_state_bar":
                // Logged with the source "Bar" so these opens can be told apart from opens from
                // other sources.
                ChargingReportManager.getInstance().logEvent("ChargeReport_Charging_Shown", true, "From", "Bar");
                if (DeviceUtils.isKeyguardLockedCompat(HSApplication.getAppContext(), false)) {
                    DismissKeyguardActivity.startIfKeyguardLocked(context);
                    UnlockTaskRunner.schedulePendingTask(new Runnable() {
                        @Override
                        public void run() {
                            // The current report is read when the task runs, at unlock, not at the
                            // tap; a null report launches nothing.
                            ChargingReportLauncher.launchChargingReportActivity(ChargingReportManager.getInstance().getCurrentReport());
                        }
                    }, 30000L);

                } else {
                    ChargingReportLauncher.launchChargingReportActivity(ChargingReportManager.getInstance().getCurrentReport());
                }
                break;
            default:
                Logger.warn(TAG, "Unsupported action");
                break;
        }
    }

    public void showChargingReportPush(ChargingReport chargingReport) {
        this.chargingReport = chargingReport;

        postNotification(NOTIFICATION_ID_CHARGING_REPORT_PUSH, buildPushNotification());
        // new Handler() binds to the calling thread's looper, so this must run on a thread that
        // has one; after 180000 ms (three minutes) the push is cancelled even if the user already
        // removed it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                cancelPushNotification();
            }
        }, 180000);

    }

    public void showResidentNotification() {
        // Reusing the fixed ID updates the bar in place, so calling this again refreshes the level
        // and time shown.
        postNotification(NOTIFICATION_ID_RESIDENT_CHARGING_STATE, buildResidentNotification());
    }

    public void cancelResidentNotification() {
        cancelNotification(NOTIFICATION_ID_RESIDENT_CHARGING_STATE);
    }

    public void cancelPushNotification() {
        cancelNotification(NOTIFICATION_ID_CHARGING_REPORT_PUSH);
    }
}

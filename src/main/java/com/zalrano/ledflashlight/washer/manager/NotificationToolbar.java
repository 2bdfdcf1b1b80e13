/*
 * Maintains an ongoing notification whose custom view holds boost, Wi-Fi, mobile data, flashlight
 * and clock buttons. refreshNotification is the hub. When the toolbar setting is on, it builds the
 * views and notification through initViews and posts them under id 0; otherwise it cancels id 0.
 * Button presses come back as activity or broadcast PendingIntents and are routed by action string
 * in handleAction, which ignores fast repeated clicks. Flashlight and RAM-usage listeners and a
 * background Wi-Fi animation task edit the shared RemoteViews, then call refreshNotification.
 */
package com.zalrano.ledflashlight.washer.manager;

import com.tormerio.app.analytics.EventLogger;
import com.tormerio.commons.utils.Logger;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.crashlytics.android.core.CrashlyticsCore;
import com.tormerio.app.framework.HSApplication;
import com.zalrano.ledflashlight.washer.FlashlightActivity;
import com.zalrano.ledflashlight.washer.boost.BoostManager;
import com.zalrano.ledflashlight.washer.boost.ProgressColors;
import com.bravoria.util.AsyncExecutor;
import com.zalrano.ledflashlight.washer.util.Utils;
import com.zalrano.ledflashlight.washer.util.WasherSettings;
import com.zalrano.ledflashlight.washer.notification.NotificationActivity;
import com.zalrano.ledflashlight.washer.notification.NotificationReceiver;
import com.sunspotmix.torch.R;

import java.util.HashMap;
import java.util.Map;

public class NotificationToolbar implements com.tormerio.flashlight.FlashlightListener {

    /**
     * Lets a caller add extras or flags to a button's Intent before its action is set and the
     * Intent is wrapped in a PendingIntent.
     */
    public interface ToolbarClickListener {
        void configure(Intent intent);
    }

    public enum WifiState {ENABLED, ENABLING, DISABLED}

    private static volatile NotificationToolbar instance;

    private NotificationManager notificationManager;
    private Notification toolbarNotification;
    private RemoteViews remoteViews;
    private WifiHelper wifiHelper;
    private BoostManager boostManager;
    private Runnable flashOnTask;
    private Runnable flashOffTask;
    private WifiEnableTask wifiEnableTask;
    /**
     * Holds the last click time for each action string; handleAction uses it to drop repeated
     * taps.
     */
    private Map<String, Long> clickTimes;

    /**
     * A drawing surface reused for every boost icon, created once in initViews; iconPaint uses
     * CLEAR mode to wipe it before each redraw.
     */
    private Bitmap iconBitmap;
    private Canvas iconCanvas;
    private Paint iconPaint;
    /**
     * Kept apart from toolbarNotification, built once and returned by buildNotification.
     */
    private Notification cachedNotification;
    /**
     * Set by updateWifiState while the system reports enabling; the Wi-Fi task's loop keeps
     * waiting while it is true.
     */
    private boolean wifiEnabling;

    private WifiState wifiState = WifiState.DISABLED;
    /**
     * Replaced in initViews by the localized label, which is shown whenever no network name is.
     */
    private String wifiText = "Wifi";

    private NotificationToolbar() {
        // Registering here lets the toolbar hear flashlight changes from the first getInstance
        // call; finalize removes the listener.
        clickTimes = new HashMap(6);
        com.tormerio.flashlight.Flashlight.getInstance().addListener(this);

    }

    BoostManager.BoostListener boostListener = new BoostManager.BoostListener() {
        @Override
        public void onDisplayedRamUsageChange(int percent) {
            Logger.debug("ToolBar.Boost", "onDisplayedRamUsageChange usage = " + percent);
            refreshOnBoostChange(percent);
        }

        @Override
        public void onBoostComplete(int percent) {
            Logger.debug("ToolBar.Boost", "onBoostComplete usage = " + percent);
            refreshOnBoostChange(percent);
        }
    };

    /**
     * Redraws the shared bitmap for a usage fraction from 0 to 1. It clears the bitmap, then draws
     * a white disc, a grey ring at 0.7 of the radius, a coloured arc starting at twelve o'clock
     * and a white dot where the arc starts. For a 64 dp bitmap the radius is 32 dp minus 4 dp, so
     * 28 dp, and a value of 0.25 sweeps 90 degrees in the colour for level 25. The same bitmap
     * object is returned on every call.
     */
    private Bitmap drawBoostIcon(float percent) {
        iconCanvas.drawPaint(iconPaint);
        float centerX = iconBitmap.getWidth() / 2f;
        float centerY = iconBitmap.getHeight() / 2f;
        float radius = (centerX > centerY ? centerY : centerX);
        radius -= Utils.dpToPx(4f);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFFFFFFF);
        iconCanvas.drawCircle(centerX, centerY, radius, paint);

        paint.setColor(0xFF3F4043);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(radius * 0.3f);
        RectF rect = new RectF(centerX - radius * 0.7f, centerY - radius * 0.7f, centerX + radius * 0.7f, centerY + radius * 0.7f);
        iconCanvas.drawArc(rect, 0, 360, false, paint);

        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(ProgressColors.colorForLevel((int) (percent * 100)));
        iconCanvas.drawArc(rect, -90, 360 * percent, false, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
        iconCanvas.drawCircle(centerX, centerY - radius * 0.7f, radius * .13f, paint);

        return iconBitmap;
    }

    public static NotificationToolbar getInstance() {
        // Double-checked locking; because instance is volatile, other threads see the object fully
        // built once they read the reference.
        if (instance == null) {
            synchronized (NotificationToolbar.class) {
                if (instance == null) {
                    instance = new NotificationToolbar();
                }
            }
        }
        return instance;
    }

    private void updateWifiState(int state) {
        // Does nothing before initViews has created the task.
        if (wifiEnableTask == null) {
            Logger.debug("ToolBar.Wifi", "Wifi animation has not been initialize");
            return;
        }
        switch (state) {
            // ENABLED and ENABLING both start the animation task if it is idle; wifiEnabling tells
            // its loop whether the system is still enabling.
            case WifiManager.WIFI_STATE_ENABLED:
                Logger.debug("ToolBar.Wifi", "State = WIFI_STATE_ENABLED");
                wifiEnabling = false;
                if (!wifiEnableTask.isRunning()) {
                    wifiEnableTask.start();
                }
                break;
            case WifiManager.WIFI_STATE_ENABLING:
                Logger.debug("ToolBar.Wifi", "State = WIFI_STATE_ENABLING");
                wifiEnabling = true;
                if (!wifiEnableTask.isRunning()) {
                    wifiEnableTask.start();
                }
                break;
            default:
                Logger.debug("ToolBar.Wifi", "State = " + state);
                // Any other state stops the animation and shows the off icon with the plain label.
                wifiEnableTask.cancel();
                remoteViews.setImageViewResource(R.id.iv_wifi, R.drawable.notification_toolbar_wifi_off);
                remoteViews.setTextViewText(R.id.tv_wifi, wifiText);
                refreshNotification();
                break;
        }
    }

    /**
     * Exceptions from notify are sent to the crash reporter and returned as false instead of
     * propagating.
     */
    public static boolean postNotification(int id, Notification notification) {
        NotificationManager notificationManager = (NotificationManager) HSApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        boolean successful = true;
        try {
            notificationManager.notify(id, notification);
        } catch (Exception e) {
            CrashlyticsCore.getInstance().logException(e);
            successful = false;
        }
        return successful;
    }

    /**
     * Refreshes only after initViews has built the views and notification, so boost events alone
     * do not create the toolbar. The icon is redrawn inside initViews from getRamUsage, not from
     * percent.
     */
    private void refreshOnBoostChange(int percent) {
        if (notificationManager == null) {
            return;
        }
        if (remoteViews == null) {
            return;
        }
        if (toolbarNotification == null) {
            return;
        }
        refreshNotification();
    }

    /**
     * Runs on AsyncExecutor. cancel only marks a running task, which notices at its next 200 ms
     * tick and then sets the final icon from the live connection state.
     */
    private class WifiEnableTask implements Runnable {
        private boolean running;
        private int waitCount;
        private boolean cancelled;

        public void start() {
            if (!running) {
                cancelled = false;
                AsyncExecutor.execute(this);
            }
        }

        public void cancel() {
            if (running) {
                cancelled = true;
            }
        }

        public boolean isRunning() {
            return running;
        }

        @Override
        public void run() {
            running = true;
            // Skipped until the views exist; waitCount is reset only inside this branch.
            if (remoteViews != null && toolbarNotification != null && notificationManager != null) {
                wifiState = WifiState.ENABLING;
                remoteViews.setImageViewResource(R.id.iv_wifi, R.drawable.notification_toolbar_wifi_enabling);
                refreshNotification();
                // Poll every 200 ms while enabling, at least 8 ticks, and up to 15 ticks until connected
                while (!cancelled && (wifiEnabling || waitCount < 8 || (waitCount < 15 && !wifiHelper.isWifiConnected()))) {
                    // Example: if enabling ends at 0.4 s and the network connects at 2.0 s,
                    // ticking goes past 8 (1.6 s) and stops at about tick 10. If it never
                    // connects, the loop stops at tick 15, 3 s from the start, or as soon as
                    // enabling ends if that comes later.
                    SystemClock.sleep(200);
                    if (cancelled) {
                        break;
                    }
                    waitCount++;
                }
                // The outcome comes from the connection at this moment, not from why the loop
                // stopped, so a cancelled task also shows the current state.
                if (wifiHelper.isWifiConnected()) {
                    wifiState = WifiState.ENABLED;
                    remoteViews.setImageViewResource(R.id.iv_wifi, R.drawable.notification_toolbar_wifi_on);
                    remoteViews.setTextViewText(R.id.tv_wifi, wifiHelper.getSsid());
                } else {
                    wifiState = WifiState.DISABLED;
                    // With no connection the icon is off when Wi-Fi is disabled and "none" when it
                    // is available; other statuses leave the icon unchanged here.
                    switch (wifiHelper.getWifiStatus()) {
                        case CUSTOM_WIFI_DISABLE:
                            remoteViews.setImageViewResource(R.id.iv_wifi, R.drawable.notification_toolbar_wifi_off);
                            break;
                        case CUSTOM_WIFI_AVAILABLE:
                            remoteViews.setImageViewResource(R.id.iv_wifi, R.drawable.notification_toolbar_wifi_none);
                            break;
                    }
                    remoteViews.setTextViewText(R.id.tv_wifi, wifiText);
                    Logger.debug("ToolBar.Wifi", "Wifi available");
                }
                Logger.debug("ToolBar.Wifi", "info = " + wifiHelper.getConnectionInfo());
                refreshNotification();
                waitCount = 0;
            }
            running = false;
            cancelled = false;
        }
    }

    /**
     * Builds each part once and keeps it; later calls only redraw the boost icon. Handlers that
     * find these fields null return without effect, so the toolbar reacts only after a first
     * refreshNotification.
     */
    private void initViews(Context context) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if (wifiHelper == null) {
            wifiHelper = new WifiHelper(context);
        }
        if (boostManager == null) {
            boostManager = BoostManager.getInstance();
            boostManager.addListener(boostListener);
        }
        if (remoteViews == null) {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_toolbar);
            // Boost and clock open NotificationActivity; Wi-Fi and flashlight send broadcasts to
            // NotificationReceiver; data does either, depending on Utils.isMobileDataCheckSkipped.
            remoteViews.setOnClickPendingIntent(R.id.boost_layout, createPendingIntent("action_boost_toolbar", true));
            remoteViews.setOnClickPendingIntent(R.id.wifi_layout, createPendingIntent("action_wifi_click", false));
            remoteViews.setOnClickPendingIntent(R.id.data_layout, createPendingIntent("action_data", Utils.isMobileDataCheckSkipped()));
            remoteViews.setOnClickPendingIntent(R.id.flashlight_layout, createPendingIntent("action_flash_light", false));
            remoteViews.setOnClickPendingIntent(R.id.clock_layout, createPendingIntent("action_clock_click", true));

            Logger.debug("Wifi.Alert ", "init");

            switch (wifiHelper.getWifiStatus()) {
                case CUSTOM_WIFI_ENABLE:
                    remoteViews.setImageViewResource(R.id.iv_wifi, R.drawable.notification_toolbar_wifi_on);
                    break;
                case CUSTOM_WIFI_DISABLE:
                    remoteViews.setImageViewResource(R.id.iv_wifi, R.drawable.notification_toolbar_wifi_off);
                    break;
                case CUSTOM_WIFI_AVAILABLE:
                    remoteViews.setImageViewResource(R.id.iv_wifi, R.drawable.notification_toolbar_wifi_none);
                    break;
            }

            wifiState = wifiHelper.isWifiConnected() ? WifiState.ENABLED : WifiState.DISABLED;
            wifiText = context.getResources().getString(R.string.notification_toolbar_wifi);
            remoteViews.setTextViewText(R.id.tv_wifi, wifiHelper.isWifiConnected() ? wifiHelper.getSsid() : wifiText);
            remoteViews.setImageViewResource(R.id.iv_data, Utils.isMobileDataEnabled(context) ? R.drawable.notification_toolbar_data_on : R.drawable.notification_toolbar_data_off);

            // ARGB_4444 stores 2 bytes per pixel; dpToPx(64) gives the side length in pixels.
            iconBitmap = Bitmap.createBitmap(Utils.dpToPx(64f), Utils.dpToPx(64f), Bitmap.Config.ARGB_4444);
            iconCanvas = new Canvas(iconBitmap);
            iconPaint = new Paint();
            iconPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        // Runs on every call, so each refresh redraws the boost ring from the current RAM usage,
        // which is read as 0 to 100 and scaled to a fraction.
        remoteViews.setImageViewBitmap(R.id.iv_boost, drawBoostIcon(boostManager.getRamUsage() / 100f));
        if (toolbarNotification == null) {
            // Ongoing, so the user cannot swipe it away. Its content is the shared remoteViews, so
            // later edits appear on the next post.
            toolbarNotification = new NotificationCompat.Builder(context)
                    .setOngoing(true)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setSmallIcon(R.drawable.notification_toolbar_small_icon)
                    .setWhen(0)
                    .setContent(remoteViews)
                    .build();
        }

        // Handed to Utils.handleFlashlightAction in handleAction; each sets the flashlight icon
        // and reposts.
        if (flashOnTask == null) {
            flashOnTask = new Runnable() {
                @Override
                public void run() {
                    remoteViews.setImageViewResource(R.id.iv_flash_light, R.drawable.notification_toolbar_flashlight_on);
                    refreshNotification();
                }
            };
        }
        if (flashOffTask == null) {
            flashOffTask = new Runnable() {
                @Override
                public void run() {
                    remoteViews.setImageViewResource(R.id.iv_flash_light, R.drawable.notification_toolbar_flashlight_off);
                    refreshNotification();
                }
            };
        }
        if (wifiEnableTask == null) {
            wifiEnableTask = new WifiEnableTask();
        }
    }

    private void cancelNotification() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) HSApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        }
        // Id 0 matches the id refreshNotification posts under.
        notificationManager.cancel(0);
    }

    private void toggleWifi() {
        if (wifiHelper == null) {
            Logger.debug("ToolBar.Wifi", "WifiManager has not been initialize");
            return;
        } else {
            Logger.debug("ToolBar.Wifi", "WifiManager has been initialize");
        }
        // Turning off while the animation runs only cancels it, and the task then sets the final
        // icon; otherwise the off icon is set here. Turning on only asks the system, and the icon
        // is left to updateWifiState.
        if (wifiHelper.getWifiState() == WifiManager.WIFI_STATE_ENABLED || wifiHelper.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
            wifiHelper.setWifiEnabled(false);
            if (wifiEnableTask != null && wifiEnableTask.isRunning()) {
                wifiEnableTask.cancel();
            } else {
                remoteViews.setImageViewResource(R.id.iv_wifi, R.drawable.notification_toolbar_wifi_off);
            }
            refreshNotification();
            wifiState = WifiState.DISABLED;
        } else if (wifiHelper.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
            wifiHelper.setWifiEnabled(true);
        } else {
            Logger.debug("Wifi.Alert", "refreshWifiState else " + wifiHelper.getWifiState());
        }
    }

    /**
     * Built once and cached. Below API 18 it is a bare no-clear notification with icon 0;
     * otherwise it is one that opens FlashlightActivity.
     */
    public Notification buildNotification(Context context) {
        if (cachedNotification == null) {
            if (Build.VERSION.SDK_INT < 18) {
                cachedNotification = new Notification(0, null, System.currentTimeMillis());
                cachedNotification.flags |= Notification.FLAG_NO_CLEAR;
            } else {
                Intent intent = new Intent(context, FlashlightActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                cachedNotification = new android.support.v4.app.NotificationCompat.Builder(context)
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(com.tormerio.clean.demo.R.mipmap.ic_launcher)
                        .setContentTitle(context.getString(R.string.daemon_service_notification_title))
                        .setContentText(context.getString(R.string.daemon_service_notification_text))
                        .setContentIntent(pi)
                        .build();
            }
        }
        return cachedNotification;
    }

    public PendingIntent createPendingIntent(String action, boolean isActivity) {
        return createPendingIntent(action, isActivity, null);
    }

    public PendingIntent createPendingIntent(String action, boolean isActivity, ToolbarClickListener listener) {
        PendingIntent pendingIntent;
        Context context = HSApplication.getAppContext();
        // The current time in milliseconds, cut to an int, is the request code, so PendingIntents
        // made in different milliseconds stay distinct instead of replacing one another under
        // FLAG_UPDATE_CURRENT.
        int requestCode = (int) System.currentTimeMillis();
        if (isActivity) {
            Intent intent = new Intent(context, NotificationActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (listener != null) {
                // The listener runs before setAction, so any action it sets is overwritten.
                listener.configure(intent);
            }
            intent.setAction(action);
            pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            Intent intent = new Intent(context, NotificationReceiver.class);
            if (listener != null) {
                listener.configure(intent);
            }
            intent.setAction(action);
            pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
    }

    public void handleAction(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.debug("ToolBar.Click", "Click action = " + action);
        long now = System.currentTimeMillis();
        Long click = clickTimes.get(action);
        // The time is stored even for ignored clicks, so steady tapping keeps being dropped:
        // clicks at 1000, 1300 and 1600 ms handle only the first. A first click has no entry and
        // counts from 0, so it passes.
        clickTimes.put(action, now);
        // Ignore repeated clicks within 400 ms; state-change broadcasts are always handled
        if ((now - (click == null ? 0 : click)) < 400
                && (!TextUtils.equals(action, "action_wifi_state_change"))
                && (!TextUtils.equals(action, "action_data_change"))) {
            Logger.debug("ToolBar.Click", "fast double click, action = " + action);
            return;
        }
        switch (action) {
            case "action_wifi_state_change":
                // The default 0 equals WIFI_STATE_DISABLING, so a missing extra takes the default
                // branch of updateWifiState.
                updateWifiState(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0));
                break;
            case "action_wifi_click":
                toggleWifi();
                break;
            case "action_data_change":
                if (remoteViews != null) {
                    remoteViews.setImageViewResource(R.id.iv_data, Utils.isMobileDataEnabled(context) ? R.drawable.notification_toolbar_data_on : R.drawable.notification_toolbar_data_off);
                    refreshNotification();
                    if (Utils.isMobileDataEnabled(context)) {
                        EventLogger.logEvent("Notification_data_clicked", "action", "open");
                    } else {
                        EventLogger.logEvent("Notification_data_clicked", "action", "close");
                    }
                }

                break;
            case "action_data":
                Logger.debug("ToolBar.Data", "Current state = " + Utils.isMobileDataEnabled(context) + " set state to " + (!Utils.isMobileDataEnabled(context)));
                // The toggle's result is only logged; the data icon changes only in the
                // action_data_change branch.
                Logger.debug("ToolBar.Data", "Toggle mobile data result = " + Utils.setMobileDataEnabled(context, !Utils.isMobileDataEnabled(context)));
                break;
            case "action_flash_light":
                // -1, 1 and 0 are logged as fail, open and close; any other return value logs
                // nothing.
                switch (Utils.handleFlashlightAction(flashOnTask, flashOffTask)) {
                    case -1:
                        EventLogger.logEvent("Notification_flashlight_clicked", "action", "fail");
                        break;
                    case 1:
                        EventLogger.logEvent("Notification_flashlight_clicked", "action", "open");
                        break;
                    case 0:
                        EventLogger.logEvent("Notification_flashlight_clicked", "action", "close");
                        break;
                }
                break;
        }
    }

    @Override
    public void onFlashlightChanged(boolean on) {
        if (notificationManager == null) {
            return;
        }
        if (toolbarNotification == null) {
            return;
        }
        if (remoteViews == null) {
            return;
        }
        // While the pattern runs, the icon stays on so the pattern's off phases do not flip it.
        if (FlashlightBlinker.getInstance().isPatterning()) {
            remoteViews.setImageViewResource(R.id.iv_flash_light, R.drawable.notification_toolbar_flashlight_on);
        } else {
            remoteViews.setImageViewResource(R.id.iv_flash_light, com.tormerio.flashlight.Flashlight.getInstance().isOn() ? R.drawable.notification_toolbar_flashlight_on : R.drawable.notification_toolbar_flashlight_off);
        }
        refreshNotification();
    }

    /**
     * Any exception here is printed and swallowed, so callers see no failure.
     */
    public void refreshNotification() {
        try {
            if (WasherSettings.isNotificationToolbarEnabled()) {
                // Each refresh activates the ad placement while the setting is on; turning the
                // setting off deactivates it.
                net.vallara.ads.nativead.AdsManager.getInstance().activatePlacements("Simple_A(NativeAds)BoostDone");
                initViews(HSApplication.getAppContext());
                postNotification(0, toolbarNotification);
            } else {
                cancelNotification();
                net.vallara.ads.nativead.AdsManager.getInstance().deactivatePlacements("Simple_A(NativeAds)BoostDone");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only after initViews or the Wi-Fi task found a connection; toggleWifi and failed
     * attempts set it back to disabled.
     */
    public boolean isWifiOn() {
        return wifiState == WifiState.ENABLED;
    }

    @Override
    protected void finalize() throws Throwable {
        com.tormerio.flashlight.Flashlight.getInstance().removeListener(this);
        super.finalize();
    }
}

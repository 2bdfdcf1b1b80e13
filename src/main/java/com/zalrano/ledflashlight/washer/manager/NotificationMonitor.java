/*
 * Mirrors the active, clearable status bar notifications into a thread-safe list of
 * NotificationItem and tells one listener when that list changes. The first call to
 * getInstance(Context) builds the singleton, which binds NotificationServiceV18 if accessibility
 * is enabled and watches the notification-listener setting so it can bind again later. Until that
 * call, getInstance() returns null. A connected binder starts a full resync, and getNotifications
 * resyncs before it hands out a copy. The remove and cancel methods drop items locally and ask the
 * binder to cancel them: by key on API 21 and up, otherwise by the item's label, groupKey and
 * importance.
 */
package com.zalrano.ledflashlight.washer.manager;

import com.tormerio.commons.utils.Logger;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.zalrano.ledflashlight.washer.lockscreen.config.WhitelistPackages;
import com.zalrano.ledflashlight.washer.lockscreen.item.AdItem;
import com.zalrano.ledflashlight.washer.lockscreen.item.LockerItem;
import com.zalrano.ledflashlight.washer.lockscreen.item.NotificationItem;
import com.zalrano.ledflashlight.washer.service.NotificationServiceV18;
import com.zalrano.ledflashlight.washer.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressLint("NewApi")
public class NotificationMonitor {
    private Context context;

    private static NotificationMonitor instance;
    /**
     * Newest post time seen across all syncs. It lets a sync notice a new notification even when
     * the count stays the same.
     */
    private long lastPostTime = 0;

    private List<NotificationItem> notificationList;
    public NotificationChangeListener changeListener;

    /**
     * Only ever cleared to zero here, by isListenerEnabled when this package is found among the
     * enabled listeners.
     */
    public static int resetFlag = 0;
    private boolean active = true;
    private boolean changed = false;
    private int pendingCount = 0;
    private Handler handler = new Handler();
    private ContentObserver settingsObserver = new ContentObserver(handler) {
        @SuppressLint("InflateParams")
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
        }
    };
    /**
     * Null until the service connects and again after it disconnects. Every method that would call
     * it checks for null first.
     */
    private NotificationServiceV18.ListenerBinder notificationService;


    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof NotificationServiceV18.ListenerBinder) {
                notificationService = (NotificationServiceV18.ListenerBinder) service;
                // An immediate full sync, so the list is filled as soon as the binder is usable.
                updateNotifications(UpdateType.SYNC);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.info("NotificationMgrTag", "onServiceDisconnected");
            notificationService = null;
        }
    };


    private ContentObserver listenerObserver = new ContentObserver(new Handler()) {

        // Holds whether the last bindService call returned true, so unbindService is tried only
        // after a bind was requested.
        private boolean bound;

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Logger.info("NotificationMgrTag", "notify onChange " + selfChange);
            // Acts only while no binder is connected. It binds when accessibility is enabled and
            // otherwise unbinds a pending bind; any exception from unbinding is swallowed.
            if (notificationService == null) {
                if (Utils.isAccessibilityEnabled(context)) {
                    bound = context.bindService(new Intent(context,
                            NotificationServiceV18.class), serviceConnection, Context.BIND_AUTO_CREATE);
                } else if (bound) {
                    try {
                        context.unbindService(serviceConnection);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    };


    public interface NotificationChangeListener {
        public void onNotificationsChanged(boolean notificationVisible);
    }

    public enum UpdateType {
        ADD, REMOVE, SYNC
    }


    private NotificationMonitor(Context context) {
        this.context = context;
        this.notificationList = new CopyOnWriteArrayList<>();
        // Listener binding and the setting observer only apply from API 18, while the
        // accessibility-key observers are registered on every version.
        if (Build.VERSION.SDK_INT >= 18) {
            if (Utils.isAccessibilityEnabled(context)) {
                context.bindService(new Intent(context, NotificationServiceV18.class),
                        serviceConnection, Context.BIND_AUTO_CREATE);
            }

            context.getContentResolver().registerContentObserver(
                    Settings.Secure.getUriFor("enabled_notification_listeners"), false, listenerObserver);
        }

        for (String key : Utils.getAccessibilitySettingKeys()) {
            context.getContentResolver().registerContentObserver(
                    Settings.Secure.getUriFor(key), false, settingsObserver);
        }
    }

    public static NotificationMonitor getInstance() {
        return instance;
    }

    public static synchronized NotificationMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationMonitor(context);
        }
        return instance;
    }

    /**
     * Returns false for ongoing, no-clear or foreground-service notifications, for any package in
     * AppListManager's stored set, and for one listed package when its flags equal exactly 16.
     * Everything else passes. For example, flags that include FLAG_ONGOING_EVENT return false
     * before the package is even looked at.
     */
    private boolean shouldNotify(String pkgName, Notification n) {

        if ((n.flags & (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR
                | Notification.FLAG_FOREGROUND_SERVICE)) != 0) {
            return false;
        }
        if (AppListManager.getInstance().isNotifyPackage(pkgName) ){
            return false;
        }

        if (WhitelistPackages.contains(pkgName)) {
            if ("com.google.android.gm".equals(pkgName) && n.flags == 16) {
                return false;
            }
            if (Build.VERSION.SDK_INT >= 18) {
                return true;
            }
        }
        return true;
    }

    // helper method to see if the user enabled notification access
    public static boolean isListenerEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= 18) {
            String flat = Settings.Secure.getString(context.getContentResolver(),
                    "enabled_notification_listeners");
            if (!TextUtils.isEmpty(flat)) {
                // The setting holds component names joined by colons. Matching uses contains, so a
                // component whose name includes this package name anywhere counts as enabled.
                final String[] allListeners = flat.split(":");
                for (String listener : allListeners) {
                    if (listener.contains(context.getPackageName())) {
                        if (resetFlag != 0) {
                            resetFlag = 0;
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void setChangeListener(NotificationChangeListener listener) {
        this.changeListener = listener;
    }

    /**
     * The argument is not read: each call rebuilds the whole list from the binder's current
     * notifications.
     */
    public void updateNotifications(UpdateType update) {


        if (notificationService == null) {
            Logger.warn("NotificationMgrTag", " notification client is null");
            return;
        }

        StatusBarNotification[] statusBarNotifications = notificationService.getActiveNotifications();
        if (statusBarNotifications == null) {
            Logger.info("NotificationMgrTag", " status bar notifications is null");
            return;
        } else {
            Logger.info("NotificationMgrTag", " status bar notifications size == " + statusBarNotifications.length);
        }

        int orgSize;
        // This local variable hides the field of the same name, which this method does not touch.
        boolean changed = false;
        synchronized (notificationList) {
            orgSize = notificationList.size();
            // The list is cleared and rebuilt under the lock, so remove calls holding the same
            // lock never see a half-built list.
            notificationList.clear();
            boolean postTimeChanged = false;

            for (StatusBarNotification statusBarNotification : statusBarNotifications) {
                if (statusBarNotification != null) {
                    String pkgName = statusBarNotification.getPackageName();
                    Notification notification = statusBarNotification.getNotification();
                    if (notification == null) {
                        continue;
                    }
                    // skip notifications that can't be cleared or are filtered out
                    if (!statusBarNotification.isClearable() ||
                            !shouldNotify(pkgName, notification)) {
                        continue;
                    }


                    // Example: before 3 items, after 3 items, and one post time is later than
                    // lastPostTime; the count is equal, but postTimeChanged makes the sync count
                    // as changed. A swap that keeps the count and brings no newer post time is
                    // reported as unchanged.
                    if (lastPostTime < statusBarNotification.getPostTime()) {
                        lastPostTime = statusBarNotification.getPostTime();
                        postTimeChanged = true;
                    }
                    NotificationItem item = new NotificationItem(statusBarNotification.getPackageName(),
                            statusBarNotification.getTag(), statusBarNotification.getId(), notification);
                    item.copyTextTo(notification, item);
                    if (Build.VERSION.SDK_INT >= 21) {
                        // Stores the notification key so the remove and cancel methods can cancel
                        // it by key.
                        item.extraText = statusBarNotification.getKey();
                    }
                    notificationList.add(item);
                }
            }

            int newSize = notificationList.size();

            if (newSize != orgSize || postTimeChanged) {
                changed = true;
            }
            Logger.info("NotificationMgrTag", " appNotificationList size == " + orgSize + " -> " + newSize + "  isChanged == " + changed + "  listener == " + changeListener);
        }

        // The listener is called outside the lock, so it can call back into this class without
        // blocking on the list.
        if (changed && changeListener != null) {
            changeListener.onNotificationsChanged(true);
        }
    }


    /**
     * Clears the active and changed flags, releases the ad's holder if it has one, and reports
     * that notifications are no longer visible.
     */
    public void disable(AdItem ad) {
        active = false;
        changed = false;
        if (ad != null && ad.getAdHolder() != null) {
            ad.getAdHolder().release();

        }

        if (changeListener != null)
            changeListener.onNotificationsChanged(false);
    }


    public void removeNotification(NotificationItem item) {
        // Below API 18 there is no binder, so removal falls back to matching by package using the
        // item's display name.
        if (Build.VERSION.SDK_INT < 18) {
            removeByPackage(item.getDisplayName());
        } else {

            NotificationItem targeItem = null;
            synchronized (notificationList) {
                for (NotificationItem value : notificationList) {
                    // Every item equal to the argument is removed; the list's iterator works on a
                    // snapshot, so removing during the loop is allowed. The listener is notified
                    // even when nothing matched.
                    if (item.equals(value)) {
                        targeItem = value;
                        notificationList.remove(targeItem);
                    }
                }
            }

            if (targeItem != null) {
                if (notificationService != null) {
                    if (!TextUtils.isEmpty(targeItem.extraText) && Build.VERSION.SDK_INT >= 21) {
                        notificationService.cancelNotification(targeItem.extraText);
                    } else {
                        notificationService.cancelNotification(targeItem.label, targeItem.groupKey, targeItem.importance);
                    }
                }
            } else {
                Logger.warn("NotificationMgrTag", "remove notification not match: pkg == " + item.label + "  title == " + item.title + "  text == " + item.text);
            }

            if (changeListener != null) {
                changeListener.onNotificationsChanged(false);
            }
        }
    }


    public void removeByPackage(String packageName) {
        if (Build.VERSION.SDK_INT < 18) {
            boolean changed = false;
            synchronized (notificationList) {
                // A match is either the item's component text or its label equal to the given
                // package name.
                for (NotificationItem item : notificationList) {
                    if (((item.component != null) && item.component.toString().equals(packageName))
                            || (item.label.equals(packageName))) {
                        notificationList.remove(item);
                        changed = true;
                    }
                }
            }
            if (changed && changeListener != null) {
                changeListener.onNotificationsChanged(false);
            }
        } else {

            NotificationItem targeItem = null;
            synchronized (notificationList) {
                for (NotificationItem value : notificationList) {
                    if (value.label.equals(packageName)) {
                        targeItem = value;
                        notificationList.remove(targeItem);
                    }
                }
            }

            if (targeItem != null) {
                if (notificationService != null) {
                    if (!TextUtils.isEmpty(targeItem.extraText) && Build.VERSION.SDK_INT >= 21) {
                        notificationService.cancelNotification(targeItem.extraText);
                    } else {
                        notificationService.cancelNotification(targeItem.label, targeItem.groupKey, targeItem.importance);

                    }
                }
            }

            if (changeListener != null) {
                changeListener.onNotificationsChanged(false);
            }
        }
    }

    public List<LockerItem> getNotifications() {
        if (Build.VERSION.SDK_INT >= 18) {
            updateNotifications(UpdateType.SYNC);
        }

        // Returns a new list, so the caller can change it without affecting the monitored list.
        List<LockerItem> l = new ArrayList<LockerItem>();
        l.addAll(notificationList);
        return l;
    }

    /**
     * Only asks the binder to cancel; the local list stays as it is until the next sync. Below API
     * 18 nothing is cancelled, but the listener is still told that notifications are hidden.
     */
    public void cancelAll() {
        synchronized (notificationList) {
            if (Build.VERSION.SDK_INT >= 18) {
                for (NotificationItem item : notificationList) {
                    if (notificationService != null) {
                        if (!TextUtils.isEmpty(item.extraText) && Build.VERSION.SDK_INT >= 21) {
                            notificationService.cancelNotification(item.extraText);
                        } else {
                            notificationService.cancelNotification(item.label, item.groupKey, item.importance);

                        }
                    }
                }
            }
        }
        if (changeListener != null) {
            changeListener.onNotificationsChanged(false);
        }
    }


}

/*
 * Listens for status-bar notifications and turns each post or removal into an ADD or REMOVE
 * refresh of NotificationMonitor, throttled on one Handler. Each callback posts to the handler,
 * which sends message 0x64 at once, or 2 s later while marker 0x65 is pending. Handling 0x64 drops
 * the other queued 0x64 messages and sets the marker again. Clients other than the system bind to
 * ListenerBinder to read or cancel active notifications through this listener.
 */
package com.zalrano.ledflashlight.washer.service;

import com.tormerio.commons.utils.Logger;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.zalrano.ledflashlight.washer.manager.NotificationMonitor;

@TargetApi(18)
public class NotificationServiceV18 extends NotificationListenerService {

    private final String TAG = "NotifyListeningService";
    private Handler handler;
    private final IBinder binder = new ListenerBinder();


    public NotificationServiceV18() {
        // The handler is built in the constructor, so its messages run on the looper of the thread
        // that creates the service.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0x64:
                        // Collapses bursts of events. For example, events at 0, 0.5 and 1 s send
                        // one message at 0 s and queue two more for 2.5 and 3 s. Handling the 2.5
                        // s message removes the 3 s one, so the update kind of that dropped event
                        // is never applied.
                        removeMessages(0x64);
                        // marks a 2 s window in which further updates are delayed
                        handler.sendEmptyMessageDelayed(0x65, 2000L);
                        // arg1 is 1 only for posted notifications; removals leave it at 0 and map
                        // to REMOVE.
                        if (msg.arg1 == 1) {
                            NotificationMonitor.getInstance().updateNotifications(NotificationMonitor.UpdateType.ADD);
                        } else {
                            NotificationMonitor.getInstance().updateNotifications(NotificationMonitor.UpdateType.REMOVE);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }


    @Override
    public IBinder onBind(Intent intent) {
        Logger.info(TAG, "onBind(), intent action = " + intent.getAction());
        String action = intent.getAction();
        // The system binds with the listener interface action and gets the framework binder; any
        // other action gets ListenerBinder.
        if (SERVICE_INTERFACE.equals(action)) {
            return super.onBind(intent);
        } else {
            return binder;
        }
    }

    @Override
    public void onNotificationPosted(final StatusBarNotification sbn) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Message msg = Message.obtain();
                msg.what = 0x64;
                msg.arg1 = 1;
                if (handler.hasMessages(0x65)) {
                    handler.sendMessageDelayed(msg, 2000L);
                } else {
                    handler.sendMessage(msg);
                }
            }
        });
    }

    @Override
    public void onNotificationRemoved(final StatusBarNotification sbn) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Message msg = Message.obtain();
                msg.what = 0x64;
                if (handler.hasMessages(0x65)) {
                    handler.sendMessageDelayed(msg, 2000L);
                } else {
                    handler.sendMessage(msg);
                }
            }
        });

    }

    /**
     * Each call goes to the listener's own inherited methods and swallows exceptions. On failure
     * getActiveNotifications returns null and the cancellations do nothing, with no error raised.
     */
    public class ListenerBinder extends Binder {

        public StatusBarNotification[] getActiveNotifications() {
            StatusBarNotification[] mStatusBarNotifications = null;
            try {
                mStatusBarNotifications = NotificationServiceV18.super.getActiveNotifications();
            } catch (Exception e) {
            }
            return mStatusBarNotifications;
        }

        public void cancelNotification(String pkg, String tag, int id) {
            try {
                NotificationServiceV18.super.cancelNotification(pkg, tag, id);
            } catch (Exception e) {
            }
        }

        public void cancelNotification(String key) {
            try {
                NotificationServiceV18.super.cancelNotification(key);
            } catch (Exception e) {
            }
        }
    }

}

/*
 * Keeps a static map from names to observer lists, guarded by the class lock. Senders on the main
 * thread deliver inline; other threads post to a main-looper handler that is created on first use.
 * Delivery copies the list under the lock and calls the observers outside it, so an observer can
 * call add or remove without deadlock, and those changes take effect from the next send. Observers
 * are held strongly until they are removed.
 */
package com.tormerio.commons.notification;

import android.os.Handler;
import android.os.Looper;

import com.tormerio.commons.utils.DataBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The in-process bus: one registry of observers by notification name. Observers are told on the main thread,
 * over a copy of the list, so one may add or remove observers while it is told.
 */
public class NotificationCenter {
    /**
     * A list is created on the first add for a name and is never removed, even when it is empty.
     */
    private static final Map<String, List<NotificationObserver>> observers = new HashMap<>();
    private static Handler mainHandler;

    /** Adds the observer for notifications of that name; adding it twice for one name tells it once. */
    public static synchronized void addObserver(String name, NotificationObserver observer) {
        List<NotificationObserver> list = observers.get(name);
        if (list == null) {
            list = new ArrayList<>();
            observers.put(name, list);
        }
        // contains uses equals, so two equal observers count as one.
        if (!list.contains(observer)) {
            list.add(observer);
        }
    }

    /** Removes the observer from every name. */
    public static synchronized void removeObserver(NotificationObserver observer) {
        for (List<NotificationObserver> list : observers.values()) {
            list.remove(observer);
        }
    }

    /** Removes the observer from one name. */
    public static synchronized void removeObserver(String name, NotificationObserver observer) {
        List<NotificationObserver> list = observers.get(name);
        if (list != null) {
            list.remove(observer);
        }
    }

    /** Sends a notification with no payload. */
    public static void sendNotification(String name) {
        sendNotification(name, null);
    }

    /** Tells every observer of the name: now when called on the main thread, else posted to it. */
    public static void sendNotification(final String name, final DataBundle bundle) {
        // On the main thread, observers run before sendNotification returns; from other threads
        // they run only after it has returned.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(name, bundle);
            return;
        }
        // The handler is created under the lock so that concurrent first senders share one.
        synchronized (NotificationCenter.class) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                deliver(name, bundle);
            }
        });
    }

    private static void deliver(String name, DataBundle bundle) {
        List<NotificationObserver> copy;
        synchronized (NotificationCenter.class) {
            List<NotificationObserver> list = observers.get(name);
            if (list == null) {
                return;
            }
            // The copy is made inside the lock, so later adds or removes cannot disturb this loop.
            copy = new ArrayList<>(list);
        }
        for (NotificationObserver observer : copy) {
            observer.onReceive(name, bundle);
        }
    }
}

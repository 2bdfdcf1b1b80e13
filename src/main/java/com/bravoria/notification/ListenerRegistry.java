/*
 * Process-wide singleton that collects NotificationListener instances through weak references, so
 * registering a listener does not keep it reachable. The registry itself also implements
 * NotificationListener, and nothing shown here reads or prunes the list.
 */
package com.bravoria.notification;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ListenerRegistry implements NotificationListener {

    private static final String TAG = ListenerRegistry.class.getSimpleName();

    private static ListenerRegistry instance = null;
    private ArrayList<WeakReference<NotificationListener>> listeners;

    private ListenerRegistry() {
        listeners = new ArrayList<>();
    }

    public static ListenerRegistry getInstance() {
        if (instance == null) {
            synchronized (ListenerRegistry.class) {
                if (instance == null) {
                    instance = new ListenerRegistry();
                }
            }
        }
        return instance;
    }

    /**
     * A null listener is not stored, but the call is still logged along with the current list
     * size.
     */
    public void addListener(NotificationListener listener) {
        if (listener != null) {
            listeners.add(new WeakReference<>(listener));
        }
        Log.i(TAG, "add size: " + listeners.size() + "  listener: " + listener);
    }
}

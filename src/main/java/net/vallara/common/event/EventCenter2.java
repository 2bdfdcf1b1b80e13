/*
 * Keeps a map from event name to a list of callbacks and delivers each dispatched event
 * synchronously, on the dispatching thread, to the callbacks registered under that name. The map
 * and each list have separate locks. dispatch looks up the list under the map lock, then snapshots
 * and invokes it while holding neither lock. removeListener walks every name and drops lists that
 * become empty. The shared main-thread Handler is what HandlerDispatcher falls back to for moving
 * delivery onto a looper.
 */
package net.vallara.common.event;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.vallara.common.utils.EventData;
import com.tormerio.commons.utils.Logger;

public class EventCenter2 {

    /**
     * Package-level handler on the main looper; HandlerDispatcher uses it when it has no handler
     * of its own.
     */
    static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final HashMap<String, ListenerList> listeners = new HashMap<>();

    final boolean isRegistered(String eventName, EventCallback callback) {
        synchronized (listeners) {
            ListenerList list = listeners.get(eventName);
            return (list != null) && list.contains(callback);
        }
    }

    /**
     * Null callbacks are ignored, the list for a name is created on first add, and adding a
     * callback already in it has no effect.
     */
    public void addListener(String eventName, EventCallback callback) {
        if (callback != null) {
            synchronized (listeners) {
                ListenerList list = listeners.get(eventName);
                if (list == null) {
                    list = new ListenerList();
                    listeners.put(eventName, list);
                }
                list.add(callback);
            }
        }
    }

    public void dispatch(final String eventName, final EventData data) {
        Logger.log(eventName + " " + data);

        final ListenerList list;
        synchronized (listeners) {
            list = listeners.get(eventName);
        }
        if (list != null) {
            // Called outside the map lock, so callbacks may add or remove listeners without
            // blocking on it.
            list.dispatch(eventName, data);
        }
    }


    // this involves iterating the whole HashMap of all events
    public void removeListener(EventCallback callback) {
        synchronized (listeners) {
            Iterator<Map.Entry<String, ListenerList>> it = listeners.entrySet().iterator();
            while(it.hasNext()) {
                ListenerList list = it.next().getValue();
                list.remove(callback);
                if (list.isEmpty())
                    it.remove();
            }
        }
    }

    public boolean isEmpty() {
        synchronized (listeners) {
            return listeners.isEmpty();
        }
    }

    private class ListenerList {

        /**
         * the event callback list
         */
        private final List<EventCallback> callbacks = new ArrayList<EventCallback>();


        /**
         * Copying under the list lock lets callbacks change this list during delivery; such
         * changes take effect from the next dispatch.
         */
        void dispatch(String eventName, EventData data) {
            EventCallback[] copied;
            synchronized (this) {
                copied = new EventCallback[callbacks.size()];
                callbacks.toArray(copied);
            }
            for (EventCallback callback : copied) {
                callback.onEvent(eventName, data);
            }
        }

        void add(EventCallback callback) {
            synchronized (this) {
                if (callback != null) {
                    if (!callbacks.contains(callback))
                        callbacks.add(callback);
                }
            }
        }

        boolean isEmpty() {
            return callbacks.isEmpty();
        }

        boolean remove(EventCallback callback) {
            synchronized (this) {
                return callbacks.remove(callback);
            }
        }

        boolean contains(EventCallback callback) {
            synchronized (this) {
                return callbacks.contains(callback);
            }
        }
    }


}

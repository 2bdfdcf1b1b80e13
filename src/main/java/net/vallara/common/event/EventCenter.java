/*
 * A static front over a single EventCenter2, created when the class loads. Every register,
 * unregister and dispatch in the process goes to that one registry, and the class keeps no other
 * state.
 */
package net.vallara.common.event;

import net.vallara.common.utils.EventData;

/**
 * The library's static event registry, on one EventCenter2.
 */
public class EventCenter {
    private static final EventCenter2 center = new EventCenter2();

    /** Adds the callback for events of that name. */
    public static void register(String eventName, EventCallback callback) {
        center.addListener(eventName, callback);
    }

    /** Removes the callback from every event name. */
    public static void unregister(EventCallback callback) {
        center.removeListener(callback);
    }

    /** Tells the callbacks of the event, on the calling thread. */
    public static void dispatch(String eventName, EventData data) {
        center.dispatch(eventName, data);
    }
}

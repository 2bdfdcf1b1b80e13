/*
 * Posts each event to a Handler, or to the main-looper handler when none is set. When the posted
 * task runs, it calls the wrapped callback with its own stored event name, but only if that
 * callback is still registered for that name in center.
 */
package net.vallara.common.event;

import android.os.Handler;

import net.vallara.common.utils.EventData;

class HandlerDispatcher implements EventCallback {

    Handler handler;
    String eventName;
    EventCallback callback;
    EventCenter2 center;

    @Override
    public void onEvent(String s, final EventData data) {
        Handler h = handler == null ? EventCenter2.mainHandler : handler;
        h.post(new Runnable() {
            @Override
            public void run() {
                if (center.isRegistered(eventName, callback)) {
                    callback.onEvent(eventName, data);
                }
            }
        });
    }
}

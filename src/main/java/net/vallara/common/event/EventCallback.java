/*
 * Callback interface that receives the name and data of each dispatched event.
 */
package net.vallara.common.event;

import net.vallara.common.utils.EventData;

public interface EventCallback {

    void onEvent(String eventName, EventData data);
}

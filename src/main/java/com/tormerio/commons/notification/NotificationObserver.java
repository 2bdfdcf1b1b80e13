package com.tormerio.commons.notification;

import com.tormerio.commons.utils.DataBundle;

/**
 * Told of the notifications it was added for on the NotificationCenter.
 */
public interface NotificationObserver {
    /** Called on the main thread with the notification's name and its payload (null when there is none). */
    void onReceive(String name, DataBundle bundle);
}

/*
 * Implements the NotificationListener marker and holds only a log tag taken from its class name.
 */
package com.bravoria.notification;

public class NotificationLog implements NotificationListener {

    private static final String TAG = NotificationLog.class.getSimpleName();
}

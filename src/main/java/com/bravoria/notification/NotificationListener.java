/*
 * Marker interface with no methods; ListenerRegistry and NotificationLog implement it.
 */
package com.bravoria.notification;

public interface NotificationListener {
}

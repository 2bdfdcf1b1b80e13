/*
 * Base fields shared by SMS and app notifications: a title, a text and a time in milliseconds,
 * plus a time label that each subclass supplies.
 */
package com.bravoria.notification;

import java.io.Serializable;

public abstract class NotificationData implements Serializable {
    public String title;
    public String text;
    public long time;

    abstract String getTimeText();
}

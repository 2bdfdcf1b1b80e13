/*
 * Carries one posted notification with its package, tag, id and copied title and text, and lets
 * the lock screen open or remove it. Opening sends the notification's content intent and then
 * removes the item through NotificationMonitor, which also handles plain dismissal. Equality and
 * hash are built from package, tag, id, title and text, so two items for the same posting with the
 * same words count as one.
 */
package com.zalrano.ledflashlight.washer.lockscreen.item;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalrano.ledflashlight.washer.manager.NotificationMonitor;

/**
 * A notification of another app, as the lock screen shows it.
 */
public class NotificationItem extends LockerItem {
    /** The posting app. */
    public String packageName;
    /** The notification itself. */
    public Notification notification;
    /** Its title (EXTRA_TITLE). */
    public String title;
    /** Its text (EXTRA_TEXT). */
    public String text;
    /** The posting app's package, used to cancel it. */
    public String label;
    /** The notification's tag, used to cancel it. */
    public String groupKey;
    /** The notification's id, used to cancel it. */
    public int importance;
    /** The notification's key (API 21+), used to cancel it. */
    public String extraText;
    /** The component that posted it, where known. */
    public ComponentName component;

    /** The notification posted by the package under the tag and id. */
    public NotificationItem(String packageName, String tag, int id, Notification notification) {
        this.packageName = packageName;
        // label keeps the package, groupKey the tag and importance the id, as the field comments
        // say; these are the values used to cancel the notification.
        this.label = packageName;
        this.groupKey = tag;
        this.importance = id;
        this.notification = notification;
    }

    /** Copies the notification's title and text into the item. */
    public void copyTextTo(Notification notification, NotificationItem item) {
        // Below API 19, or with no extras, the item is left unchanged; a missing title or text is
        // stored as null. It writes into item, not into this object. Title and text take part in
        // equals and hashCode, so copy them before the item goes into a hash-based collection.
        if (Build.VERSION.SDK_INT >= 19 && notification.extras != null) {
            Bundle extras = notification.extras;
            CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
            CharSequence text = extras.getCharSequence(Notification.EXTRA_TEXT);
            item.title = title == null ? null : title.toString();
            item.text = text == null ? null : text.toString();
        }
    }

    /** The name the item is known by: the posting package. */
    public String getDisplayName() {
        return packageName;
    }

    /** Sends the notification's content intent and removes it; false when it has none or it was cancelled. */
    public boolean open() {
        PendingIntent contentIntent = notification.contentIntent;
        // Without a content intent nothing is sent and the notification stays in place.
        if (contentIntent == null) {
            return false;
        }
        try {
            contentIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled intent also leaves the notification in place and reports false.
            return false;
        }
        // Removed only after a successful send, so opening a notification clears it from the list.
        dismiss();
        return true;
    }

    /** Removes the notification from the list and from the status bar. */
    public void dismiss() {
        NotificationMonitor monitor = NotificationMonitor.getInstance();
        // When NotificationMonitor has no instance, the call does nothing and the notification
        // remains.
        if (monitor != null) {
            monitor.removeNotification(this);
        }
    }

    @Override
    public int getType() {
        return TYPE_NOTIFICATION;
    }

    @Override
    public long getTime() {
        // Uses the notification's when field, not the time the lock screen received it.
        return notification.when;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NotificationItem)) {
            return false;
        }
        NotificationItem other = (NotificationItem) o;
        // The Notification object and its time are left out, so an update that keeps the tag, id
        // and text compares equal to the old item.
        return TextUtils.equals(packageName, other.packageName) && TextUtils.equals(groupKey, other.groupKey)
                && importance == other.importance && TextUtils.equals(title, other.title) && TextUtils.equals(text, other.text);
    }

    @Override
    public int hashCode() {
        // Joins the same five fields that equals compares, so equal items always hash alike; null
        // parts become the text null.
        return (String.valueOf(packageName) + '|' + groupKey + '|' + importance + '|' + title + '|' + text).hashCode();
    }
}

/*
 * App notification entry carrying the posting package and the raw Notification. Two entries are
 * equal when package, title and text all match, whatever their times, so repeated posts of the
 * same message compare equal.
 */
package com.bravoria.notification;

import android.app.Notification;

import com.bravoria.util.DisplayUtils;

public class NotificationInfo extends NotificationData {
    public String packageName;
    public Notification notification;

    @Override
    String getTimeText() {
        return DisplayUtils.formatTimeAgo(time);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof NotificationInfo) {
            NotificationInfo oi = (NotificationInfo) obj;
            return android.text.TextUtils.equals(oi.packageName, packageName)
                    && android.text.TextUtils.equals(oi.title, title)
                    && android.text.TextUtils.equals(oi.text, text);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // String concatenation turns null fields into "null", which keeps the hash consistent with
        // equals when fields are null.
        return (packageName + title + text).hashCode();
    }

    @Override
    public String toString() {
        return packageName;
    }
}

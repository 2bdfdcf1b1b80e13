/*
 * Base for a run of notifications sharing one title. type tells the subclasses apart, lastWhen
 * holds the time of the latest accepted entry, and equality and hashing depend only on the title.
 */
package com.bravoria.notification;

import java.util.ArrayList;

public abstract class NotificationGroup {
    int type;
    String title;
    long lastWhen;

    ArrayList<NotificationData> entries;

    abstract void addInfo(Object info);

    @Override
    public boolean equals(Object obj) {
        return obj instanceof NotificationGroup && android.text.TextUtils.equals(title, ((NotificationGroup) obj).title);
    }

    @Override
    public int hashCode() {
        // A null title hashes to -1, which stays consistent with equals treating two null titles
        // as equal.
        return title == null ? -1 : title.hashCode();
    }
}

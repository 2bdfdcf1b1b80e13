/*
 * SMS group marked type 1, which NotificationCenter checks before adding, holding the messages
 * from one sender.
 */
package com.bravoria.notification;

import java.util.ArrayList;

public class SmsNotificationGroup extends NotificationGroup {
    SmsNotificationGroup() {
        type = 1;
        entries = new ArrayList<>();
    }

    @Override
    void addInfo(Object info) {
        // Any object that is not an SmsNotification throws, so callers must pass only SMS entries.
        if (!(info instanceof SmsNotification)) {
            throw new RuntimeException("cast type error");
        }
        SmsNotification smsInfo = (SmsNotification) info;
        // The first message fixes the group's title; later messages with another title are
        // silently ignored.
        if (entries.isEmpty()) {
            title = smsInfo.title;
            lastWhen = smsInfo.time;
            entries.add(smsInfo);
        } else if (android.text.TextUtils.equals(smsInfo.title, title)) {
            entries.add(smsInfo);
            lastWhen = smsInfo.time;
        }
    }
}

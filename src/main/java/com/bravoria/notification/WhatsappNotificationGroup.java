/*
 * Groups app notifications that share one title, keeping the large icon from the first one added
 * and skipping consecutive posts that carry the same time.
 */
package com.bravoria.notification;

import android.graphics.Bitmap;

public class WhatsappNotificationGroup extends NotificationGroup {

    Bitmap icon;

    @Override
    void addInfo(Object info) {
        if (!(info instanceof NotificationInfo)) {
            throw new RuntimeException("cast type error");
        }
        NotificationInfo appInfo = (NotificationInfo) info;
        if (entries.isEmpty()) {
            title = appInfo.title;
            lastWhen = appInfo.time;
            entries.add(appInfo);
            // The icon is taken only from the first entry; later entries never replace it.
            icon = appInfo.notification.largeIcon;
        } else if (android.text.TextUtils.equals(appInfo.title, title)) {
            NotificationInfo lastInfo = (NotificationInfo) entries.get(entries.size() - 1);
            // A post with the same time as the last kept entry is treated as a repeat and only
            // logged. Example: posts at 1000 then 1000 keep one entry, while 1000 then 1005 keep
            // both.
            if (lastInfo.time != appInfo.time) {
                entries.add(appInfo);
            } else {
                com.tormerio.commons.utils.Logger.debug("whatsapp", "lastInfo title = " + lastInfo.title + ", text = " + lastInfo.text + ", when == " + lastInfo.time);
                com.tormerio.commons.utils.Logger.debug("whatsapp", "appInfo title = " + appInfo.title + ", text = " + appInfo.text + ", when == " + appInfo.time);
            }
            // lastWhen still advances for a skipped repeat, but only for a post whose title
            // matches.
            lastWhen = appInfo.time;
        }
    }
}

/*
 * SMS entry built from the extras of an incoming SMS broadcast intent. The constructor reads the
 * PDU array and format from the bundle and parses each PDU with SmsMessage. It joins the bodies in
 * order into text, takes the sender address as title, and stamps time with the current clock.
 * isIncomplete lets callers reject entries whose parse left title, text or time unset.
 */
package com.bravoria.notification;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.bravoria.call.config.CallManager;
import com.bravoria.util.DisplayUtils;

public class SmsNotification extends NotificationData {

    public SmsNotification() {
    }

    public SmsNotification(Intent intent) {
        if (intent != null) {
            parseSmsBundle(intent.getExtras());
        }
    }

    /**
     * Returns false and leaves every field untouched for a null bundle or a missing or empty PDU
     * array; the constructor ignores the result.
     */
    private boolean parseSmsBundle(Bundle data) {
        if (data == null) {
            return false;
        }

        String format = data.getString("format");
        Object[] pdusObj = (Object[]) data.get("pdus");
        if (pdusObj == null || pdusObj.length <= 0) {
            return false;
        }

        StringBuilder msgContentBuilder = new StringBuilder();
        String msgFrom = "";
        for (int i = 0; pdusObj != null && i < pdusObj.length; i++) {
            SmsMessage sms;
            // API 23 introduced the createFromPdu overload that takes the format; older releases
            // use the single-argument form.
            if (Build.VERSION.SDK_INT >= 23) {
                sms = SmsMessage.createFromPdu((byte[]) pdusObj[i], format);
            } else {
                sms = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
            }
            try {
                msgContentBuilder.append(sms.getMessageBody());
                // A long message arrives split over several PDUs, so the bodies are joined; the
                // sender is overwritten for each PDU and the last one wins.
                msgFrom = sms.getOriginatingAddress();
            } catch (NullPointerException e) {
                // In test mode an unparsable PDU is replaced by a sample message
                if (CallManager.getInstance().getConfig().isTestMode()) {
                    msgFrom = "+8610010";
                    msgContentBuilder.append("hello world");
                }
            }
        }

        // The receive time is the local clock at parse time, not a timestamp from the PDU.
        time = System.currentTimeMillis();
        title = msgFrom;
        text = msgContentBuilder.toString();

        return true;
    }

    @Override
    String getTimeText() {
        return DisplayUtils.formatTimeAgo(time);
    }

    public boolean isIncomplete() {
        // Example: a parse that found no PDUs leaves time at 0, so the entry counts as incomplete.
        return TextUtils.isEmpty(title) || TextUtils.isEmpty(text) || time == 0;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = super.equals(o);
        if (result) {
            if (o instanceof SmsNotification) {
                SmsNotification si = (SmsNotification) o;
                result &= android.text.TextUtils.equals(si.title, title)
                        && android.text.TextUtils.equals(si.text, text);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "";
    }
}

/*
 * Turns each SMS_RECEIVED broadcast into an SmsNotification and starts the alert service with it
 * when the assistant switch is on and the message is complete.
 */
package com.bravoria.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bravoria.call.CallAssistantPrefs;
import com.bravoria.notification.SmsNotification;
import com.bravoria.service.SmsIntentService;

/**
 * Receives SMS_RECEIVED and, while the SMS assistant is on, hands the parsed message to the
 * alert service.
 */
public class SmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The message is parsed before the switch is checked, so parsing happens on every
        // broadcast.
        SmsNotification sms = new SmsNotification(intent);
        if (CallAssistantPrefs.isSmsAssistantEnabled() && !sms.isIncomplete()) {
            SmsIntentService.start(context, sms);
        }
    }
}

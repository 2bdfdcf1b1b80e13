package com.bravoria.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.bravoria.call.contact.ContactLookupTask;
import com.bravoria.notification.SmsNotification;
import com.bravoria.sms.SmsMessageAlertActivity;
import com.tormerio.commons.utils.Logger;

/**
 * An {@link IntentService} subclass that looks up the sender of an sms and shows the sms alert
 * from a background worker thread.
 */
public class SmsIntentService extends IntentService {
    private static final String ACTION_SMS_ALERT = "com.bravoria.service.action.sms.alert";

    private static final String EXTRA_PARAM1 = "com.bravoria.service.extra.PARAM1";

    public SmsIntentService() {
        super("SmsIntentService");
    }

    /**
     * findContact runs on this service's worker thread, which keeps the lookup off the main
     * thread. The notification travels as a Serializable extra, so SmsNotification has to stay
     * serializable.
     */
    public static void start(Context context, SmsNotification smsNotification) {
        Intent intent = new Intent(context, SmsIntentService.class);
        intent.setAction(ACTION_SMS_ALERT);
        intent.putExtra(EXTRA_PARAM1, smsNotification);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Intents with any other action, or a null intent, are ignored.
            if (ACTION_SMS_ALERT.equals(action)) {
                final SmsNotification sms = (SmsNotification) intent.getSerializableExtra(EXTRA_PARAM1);
                showAlert(sms);
            }
        }
    }

    /**
     * Handle action for showing sms alert in the provided background thread with the provided
     * parameters.
     */
    private void showAlert(SmsNotification sms) {
        Logger.log("SmsIntentService", "handle sms: start alert activity");
        SmsMessageAlertActivity.start(this, sms, ContactLookupTask.findContact(sms.title));
    }

}

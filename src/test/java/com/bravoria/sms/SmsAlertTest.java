/*
 * Builds SMS_RECEIVED broadcasts as the radio delivers them and checks the SMS alert flow on the
 * real app. With the screen flash off the receiver starts no service. Once it is on, it starts
 * SmsIntentService, which runStartedService runs on its own worker looper to get the alert
 * activity it starts. The alert shows the contact's name and the message, and sends the typed
 * reply through SmsManager. On an SMS_SENT result of RESULT_OK it finishes with a success toast.
 * The two static helpers are public because the message center test calls them.
 */
package com.bravoria.sms;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.TextView;

import com.bravoria.call.CallAssistantPrefs;
import com.bravoria.call.CallTestSupport;
import com.bravoria.call.R;
import com.bravoria.service.SmsIntentService;
import com.zalrano.ledflashlight.washer.AppTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SMS alert on the real app, with its config-r.ya: the screen flash setting switches the SMS assistant on. */
@RunWith(AppTestRunner.class)
public class SmsAlertTest {
    /**
     * Set anew before each test by CallTestSupport.setUp.
     */
    private Application app;

    @Before
    public void setUp() {
        app = CallTestSupport.setUp();
    }

    /** SMS_RECEIVED as the phone sends it, one PDU in the 3gpp format. */
    public static Intent smsReceived(String from, String text) {
        // The internal GSM encoder builds a deliver PDU from the sender, the text and the current
        // time; encodedMessage holds its bytes.
        byte[] tpdu = com.android.internal.telephony.gsm.SmsMessage.getDeliverPdu(null, from, text, System.currentTimeMillis()).encodedMessage;
        // The radio puts the (here empty) service centre address in front of the TPDU.
        byte[] pdu = new byte[tpdu.length + 1];
        // Copying from index 1 leaves pdu[0] at 0, the length byte of that empty address.
        System.arraycopy(tpdu, 0, pdu, 1, tpdu.length);
        return new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp");
    }

    /** Runs the service the receiver started, on its own worker, and returns what it started. */
    public static Intent runStartedService(Application app) {
        Intent started = shadowOf(app).getNextStartedService();
        // startCommand passes no flags and start id 1; an IntentService hands the intent to its
        // worker looper instead of handling it on the main one.
        ServiceController<SmsIntentService> controller = Robolectric.buildService(SmsIntentService.class, started).create().startCommand(0, 1);
        // mServiceLooper is IntentService's private field, read by reflection so the test can run
        // the worker's queue to the end.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).idle();
        // The main looper then runs what the worker posted; the result is the alert started, or
        // null when none was.
        CallTestSupport.idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void withTheScreenFlashOnAnSmsShowsItsAlertAndTheQuickReplySendsTheAnswer() {
        app.sendBroadcast(smsReceived("+15551234", "Hello"));
        CallTestSupport.idle();
        // With the screen flash off, the receiver starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        CallAssistantPrefs.setScreenFlashEnabled(true);
        CallTestSupport.contacts.put("+15551234", "Ann");
        app.sendBroadcast(smsReceived("+15551234", "Are you coming?"));
        CallTestSupport.idle();
        Intent alert = runStartedService(app);

        SmsMessageAlertActivity activity = Robolectric.buildActivity(SmsMessageAlertActivity.class, alert).setup().get();
        assertEquals("Ann", ((TextView) activity.findViewById(R.id.phone_number)).getText().toString());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // Measured and laid out by hand so the list creates its item views; measure(0, 0) passes
        // unspecified specs.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        assertEquals("Are you coming?", ((TextView) list.getChildAt(0).findViewById(R.id.message_content)).getText().toString());

        ((EditText) activity.findViewById(R.id.edit_text)).setText("On my way");
        activity.findViewById(R.id.reply_icon).performClick();
        // ShadowSmsManager records the arguments of the last sendTextMessage call.
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+15551234", sent.getDestinationAddress());
        assertEquals("On my way", sent.getText());

        Intent result = new Intent("SMS_SENT");
        // Sent as an ordered broadcast whose initial result code is RESULT_OK, so the receiver
        // reads the send as a success.
        app.sendOrderedBroadcast(result, null, null, null, Activity.RESULT_OK, null, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.acb_phone_sms_send_successfully_toast), ShadowToast.getTextOfLatestToast());
    }
}

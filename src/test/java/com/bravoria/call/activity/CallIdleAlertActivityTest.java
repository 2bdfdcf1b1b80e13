package com.bravoria.call.activity;

import android.app.Application;
import android.content.Intent;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.bravoria.call.CallAssistantPrefs;
import com.bravoria.call.CallTestApplication;
import com.bravoria.call.CallTestSupport;
import com.bravoria.call.R;
import com.tormerio.commons.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static com.bravoria.call.CallTestSupport.phoneState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = CallTestApplication.class)
public class CallIdleAlertActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = CallTestSupport.setUp();
        CallAssistantPrefs.setCallAssistantEnabled(true);
        CallTestApplication.contacts.put("5551234", "Ann");
    }

    /** Ends a call the way the phone reports it and opens the alert it starts. */
    private CallIdleAlertActivity endCall(boolean answered, long seconds) {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        if (answered) {
            phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        }
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(CallIdleAlertActivity.class, intent).setup().get();
    }

    private String text(CallIdleAlertActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void missedCallShowsTheContactWithTheMissedCountAndCallsBack() {
        Preferences.getDefault().putLong("PREFS_ALERT_MISS_CALL_LAST_SHOW_TIME", 0);
        long now = System.currentTimeMillis();
        CallTestApplication.callLog.add(new Object[]{"5551234", String.valueOf(now), "0", String.valueOf(CallLog.Calls.MISSED_TYPE)});
        CallTestApplication.callLog.add(new Object[]{"5551234", String.valueOf(now - 1000), "0", String.valueOf(CallLog.Calls.MISSED_TYPE)});
        CallTestApplication.callLog.add(new Object[]{"5550000", String.valueOf(now - 2000), "185", String.valueOf(CallLog.Calls.INCOMING_TYPE)});

        CallIdleAlertActivity activity = endCall(false, 0);

        assertEquals("Ann(2)", text(activity, R.id.alert_main_text));
        assertEquals("This month: 3 min", text(activity, R.id.alert_call_hint3));
        activity.findViewById(R.id.alert_callback_btn).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5551234", call.getDataString());
        assertTrue(activity.isFinishing());
        assertTrue(Preferences.getDefault().getLong("PREFS_ALERT_MISS_CALL_LAST_SHOW_TIME", 0) > 0);
    }

    @Test
    public void answeredCallShowsItsDurationAndOffersAMessage() {
        CallIdleAlertActivity activity = endCall(true, 45);

        assertEquals("00:00:45", text(activity, R.id.alert_main_text));
        assertEquals("Ann", text(activity, R.id.alert_call_hint2));
        assertEquals(app.getString(R.string.acb_alert_call_call_ended), text(activity, R.id.alert_call_hint1));
        activity.findViewById(R.id.alert_action_btn).performClick();
        Intent message = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, message.getAction());
        assertEquals("smsto:5551234", message.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeBackAndTheHomeKeyEachCloseTheAlert() {
        CallIdleAlertActivity closed = endCall(false, 0);
        closed.findViewById(R.id.alert_close_btn).performClick();
        assertTrue(closed.isFinishing());

        CallIdleAlertActivity backed = endCall(false, 0);
        backed.onBackPressed();
        assertTrue(backed.isFinishing());

        CallIdleAlertActivity home = endCall(false, 0);
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        CallTestSupport.idle();
        assertTrue(home.isFinishing());
    }
}

/*
 * Plays a ringing call from a contact that ends unanswered, then builds the alert activity the app
 * started. The test seeds the shared CallTestSupport contacts and call log. It resets the stored
 * last-shown time to 0 so the last check can see it written. It then checks the name with its
 * missed count, the month's talk time, the callback dial and the finish.
 */
package com.bravoria.call.activity;

import android.app.Application;
import android.content.Intent;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.bravoria.call.CallAssistantPrefs;
import com.bravoria.call.CallTestSupport;
import com.bravoria.call.R;
import com.tormerio.commons.utils.Preferences;
import com.zalrano.ledflashlight.washer.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import static com.bravoria.call.CallTestSupport.phoneState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The call-finished alert on the real app, with its config-r.ya: the screen flash setting switches it on. */
@RunWith(AppTestRunner.class)
public class CallIdleAlertActivityTest {

    /**
     * Reads a TextView's text by id; a cast failure fails the test if the id names another kind of
     * view.
     */
    private String text(CallIdleAlertActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void missedCallShowsTheContactWithTheMissedCountAndCallsBack() {
        Application app = CallTestSupport.setUp();
        CallAssistantPrefs.setScreenFlashEnabled(true);
        CallTestSupport.contacts.put("5551234", "Ann");
        Preferences.getDefault().putLong("PREFS_ALERT_MISS_CALL_LAST_SHOW_TIME", 0);
        long now = System.currentTimeMillis();
        // Two missed calls from Ann's number make the count of 2; the incoming row from another
        // number carries the only non-zero duration, 185.
        CallTestSupport.callLog.add(new Object[]{"5551234", String.valueOf(now), "0", String.valueOf(CallLog.Calls.MISSED_TYPE)});
        CallTestSupport.callLog.add(new Object[]{"5551234", String.valueOf(now - 1000), "0", String.valueOf(CallLog.Calls.MISSED_TYPE)});
        CallTestSupport.callLog.add(new Object[]{"5550000", String.valueOf(now - 2000), "185", String.valueOf(CallLog.Calls.INCOMING_TYPE)});

        // RINGING followed by IDLE, with no off-hook state between, is the unanswered call that
        // starts the alert.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        CallIdleAlertActivity activity = Robolectric.buildActivity(CallIdleAlertActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();

        assertEquals("Ann(2)", text(activity, R.id.alert_main_text));
        // 185 seconds of talk this month, which is 3 min 5 s, is shown as 3 min.
        assertEquals("This month: 3 min", text(activity, R.id.alert_call_hint3));
        activity.findViewById(R.id.alert_callback_btn).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5551234", call.getDataString());
        assertTrue(activity.isFinishing());
        // The callback also stores when the alert was shown, so the time rises above the 0 set at
        // the start.
        assertTrue(Preferences.getDefault().getLong("PREFS_ALERT_MISS_CALL_LAST_SHOW_TIME", 0) > 0);
    }
}

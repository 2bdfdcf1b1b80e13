package com.bravoria.call.receiver;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.bravoria.call.CallAssistantPrefs;
import com.bravoria.call.CallTestApplication;
import com.bravoria.call.PendingIntentSender;
import com.bravoria.call.R;
import com.bravoria.call.activity.AcceptCallActivity;
import com.bravoria.call.activity.CallIdleAlertActivity;
import com.bravoria.call.service.InCallWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.List;

import static com.bravoria.call.CallTestSupport.phoneState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = CallTestApplication.class)
public class IncomingCallReceiverTest {
    private Application app;

    @Before
    public void setUp() {
        app = com.bravoria.call.CallTestSupport.setUp();
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    @Test
    public void ringingCallShowsTheChosenThemeWithTheCallerAndTellsTheHost() {
        CallAssistantPrefs.setScreenFlashEnabled(true);
        CallTestApplication.contacts.put("5551234", "Ann");

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234");

        assertEquals(Arrays.asList("state 1", "started 5551234", "theme Neon"), CallTestApplication.heard);
        assertEquals(1, windows().size());
        View window = windows().get(0);
        assertEquals("5551234", ((TextView) window.findViewById(R.id.in_call_number)).getText().toString());
        assertEquals("Ann", ((TextView) window.findViewById(R.id.in_call_name)).getText().toString());

        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertTrue(windows().isEmpty());
        assertEquals("ended 5551234", CallTestApplication.heard.get(CallTestApplication.heard.size() - 1));
    }

    @Test
    public void withScreenFlashOffTheHostHearsTheCallButNoWindowShows() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, null);

        assertEquals(Arrays.asList("state 1", "started 5551234"), CallTestApplication.heard);
        assertTrue(windows().isEmpty());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    @Test
    public void answerSendsTheKeptAnswerActionAndFallsBackToTheHookPress() {
        CallAssistantPrefs.setScreenFlashEnabled(true);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/com.example.Listener");
        PendingIntentSender.getInstance().setPendingIntent(
                PendingIntent.getBroadcast(app, 0, new Intent("test.ANSWER"), 0));
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234");

        windows().get(0).findViewById(R.id.in_call_accept).performClick();

        assertFalse(InCallWindow.isShowing());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("test.ANSWER", sent.get(sent.size() - 1).getAction());
        assertEquals(AcceptCallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertTrue(CallTestApplication.heard.contains("answered 5551234"));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    @Test
    public void rejectTakesTheWindowDownAndTheUnansweredCallEndsAsMissed() {
        CallAssistantPrefs.setScreenFlashEnabled(true);
        CallAssistantPrefs.setCallAssistantEnabled(true);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234");

        windows().get(0).findViewById(R.id.in_call_reject).performClick();
        assertTrue(windows().isEmpty());

        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(CallIdleAlertActivity.class.getName(), alert.getComponent().getClassName());
        CallIdleAlertActivity.CallAlertData data = (CallIdleAlertActivity.CallAlertData) alert.getSerializableExtra("KEY_CALL_DATA");
        assertEquals(2, data.callType);
        assertEquals("5551234", data.phoneNumber);
    }

    @Test
    public void outgoingCallEndsAsOutgoingAndNothingShowsWithTheAssistantOff() {
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5559876"));
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertNull(shadowOf(app).getNextStartedActivity());

        CallAssistantPrefs.setCallAssistantEnabled(true);
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5559876"));
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        CallIdleAlertActivity.CallAlertData data = (CallIdleAlertActivity.CallAlertData)
                shadowOf(app).getNextStartedActivity().getSerializableExtra("KEY_CALL_DATA");
        assertEquals(1, data.callType);
        assertEquals("5559876", data.phoneNumber);
        assertEquals(Arrays.asList("state 2", "state 0", "ended 5559876", "state 2", "state 0", "ended 5559876"),
                CallTestApplication.heard);
    }
}

/*
 * Feeds phone-state broadcasts to the app through CallTestSupport and inspects the overlay window
 * it adds to the window manager. With the screen flash off, a ringing call adds no window. With it
 * on, the window shows the caller's number and contact name and goes away when the call turns
 * idle. Accept sends the kept PendingIntent and also starts the hook-press activity. Reject ends
 * the call through TelecomManager, counted by a custom shadow. Each test ends by sending the idle
 * state.
 */
package com.bravoria.call.receiver;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.bravoria.call.CallAssistantPrefs;
import com.bravoria.call.CallTestSupport;
import com.bravoria.call.PendingIntentSender;
import com.bravoria.call.R;
import com.bravoria.call.activity.AcceptCallActivity;
import com.bravoria.call.service.InCallWindow;
import com.zalrano.ledflashlight.washer.AppTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import static com.bravoria.call.CallTestSupport.phoneState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ringing calls on the real app, with its config-r.ya: the screen flash setting decides the in-call window. */
@RunWith(AppTestRunner.class)
public class IncomingCallReceiverTest {
    /**
     * Set by CallTestSupport.setUp before each test; used to reach system services and the
     * broadcasts and starts Robolectric recorded.
     */
    private Application app;

    /** Robolectric's TelecomManager answers endCall with false and keeps nothing: this one counts the calls it ends. */
    @Implements(TelecomManager.class)
    public static class EndingTelecomManager extends ShadowTelecomManager {
        /**
         * Package-private so the test reads the count straight from the extracted shadow.
         */
        int ended;

        @Implementation
        @Override
        public boolean endCall() {
            ended++;
            // Returning true tells the caller that a call was ended.
            return true;
        }
    }

    @Before
    public void setUp() {
        app = CallTestSupport.setUp();
    }

    /** The in-call window, the last one put up; fails when none is. */
    private View inCallWindow() {
        assertTrue(InCallWindow.isShowing());
        // Robolectric's window manager lists views in the order they were added, so the last one
        // is the newest.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        return views.get(views.size() - 1);
    }

    @Test
    public void withTheScreenFlashOnARingingCallShowsTheThemeWithTheCallersNameAndNumber() {
        CallTestSupport.contacts.put("5551234", "Ann");
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        // The screen flash is still off here, so ringing must not put the window up.
        assertFalse(InCallWindow.isShowing());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

        CallAssistantPrefs.setScreenFlashEnabled(true);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        View window = inCallWindow();
        assertEquals("5551234", ((TextView) window.findViewById(R.id.in_call_number)).getText().toString());
        assertEquals("Ann", ((TextView) window.findViewById(R.id.in_call_name)).getText().toString());

        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertFalse(InCallWindow.isShowing());
    }

    @Test
    public void answerSendsTheKeptAnswerActionAndFallsBackToTheHookPress() {
        CallAssistantPrefs.setScreenFlashEnabled(true);
        // Enters this package in the secure setting of notification listeners; the part after the
        // slash only names a component.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/com.example.Listener");
        // Sending this PendingIntent broadcasts test.ANSWER, the action the assertions below look
        // for as the last broadcast.
        PendingIntentSender.getInstance().setPendingIntent(
                PendingIntent.getBroadcast(app, 0, new Intent("test.ANSWER"), 0));
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234");

        inCallWindow().findViewById(R.id.in_call_accept).performClick();

        assertFalse(InCallWindow.isShowing());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("test.ANSWER", sent.get(sent.size() - 1).getAction());
        // One tap does both: the answer broadcast is sent and the hook-press activity is started
        // as well.
        assertEquals(AcceptCallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    @Test
    @Config(shadows = EndingTelecomManager.class)
    public void declineEndsTheRingingCall() {
        CallAssistantPrefs.setScreenFlashEnabled(true);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234");

        inCallWindow().findViewById(R.id.in_call_reject).performClick();

        assertFalse(InCallWindow.isShowing());
        assertEquals(1, ((EndingTelecomManager) Shadow.extract(app.getSystemService(Context.TELECOM_SERVICE))).ended);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
    }
}

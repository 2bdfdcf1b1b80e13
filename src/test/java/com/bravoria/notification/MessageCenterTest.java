/*
 * Receives SMS while the keyguard is locked and checks that they wait for the unlock, then show in
 * one message center, one sender per page. Each receive sends the broadcast, runs the started SMS
 * service, and expects no alert while locked. The unlock broadcast starts the center, which
 * empties NotificationCenter's waiting groups. Paging runs from the newest sender to the oldest,
 * and pressing Next on the last page only shows a toast. Reply opens a message to the sender on
 * screen and closes the center.
 */
package com.bravoria.notification;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.bravoria.call.CallAssistantPrefs;
import com.bravoria.call.CallTestSupport;
import com.bravoria.call.R;
import com.bravoria.sms.SmsAlertTest;
import com.zalrano.ledflashlight.washer.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The message center on the real app, with its config-r.ya: SMS that come while the phone is locked. */
@RunWith(AppTestRunner.class)
public class MessageCenterTest {

    /**
     * The second of idle after the service lets delayed work from one message run before the next
     * one arrives.
     */
    private static void receive(Application app, String from, String text) {
        app.sendBroadcast(SmsAlertTest.smsReceived(from, text));
        CallTestSupport.idle();
        // While the keyguard is locked, the service must start no alert activity.
        assertNull(SmsAlertTest.runStartedService(app));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String text(NotificationMessageAlertActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void smsWhileLockedWaitForTheUnlockAndArePagedBySender() {
        Application app = CallTestSupport.setUp();
        CallAssistantPrefs.setScreenFlashEnabled(true);
        CallTestSupport.contacts.put("+15550001", "Ann");
        CallTestSupport.contacts.put("+15550002", "Bob");
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        receive(app, "+15550001", "Hi");
        receive(app, "+15550001", "Call me");
        receive(app, "+15550002", "Lunch?");

        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(false);
        // The shadow is unlocked before USER_PRESENT is sent, so the app finds the phone unlocked
        // when the broadcast arrives.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        CallTestSupport.idle();
        Intent center = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationMessageAlertActivity.class.getName(), center.getComponent().getClassName());

        NotificationMessageAlertActivity activity = Robolectric.buildActivity(NotificationMessageAlertActivity.class, center).setup().get();
        CallTestSupport.idle();
        assertTrue(NotificationCenter.getInstance().getGroups().isEmpty());
        // Bob wrote last, so his page comes first; there are 2 pages because Ann's two messages
        // share one.
        assertEquals("Bob", text(activity, R.id.phone_number));
        assertEquals("Next (1/2)", text(activity, R.id.next_icon));

        activity.findViewById(R.id.next_icon).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Ann", text(activity, R.id.phone_number));
        assertEquals("Next (2/2)", text(activity, R.id.next_icon));
        activity.findViewById(R.id.next_icon).performClick();
        CallTestSupport.idle();
        // Next on the last page does not wrap; it shows the no-next toast and stays on Ann.
        assertEquals(app.getString(R.string.acb_message_no_next), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.reply_icon).performClick();
        Intent reply = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, reply.getAction());
        // The reply goes to the sender on screen after paging, Ann.
        assertEquals("smsto:+15550001", reply.getDataString());
        assertTrue(activity.isFinishing());
    }
}

/*
 * Checks the incoming-call torch flash on the real app. A faked phone-state broadcast reaches the
 * app's receivers, the blink worker switches the shadow camera's torch, and answering the call
 * stops it. The torch helpers are borrowed from FlashlightActivityTest, so both tests read the
 * same camera "0".
 */
package com.zalrano.ledflashlight.washer;

import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.tormerio.flashlight.Flashlight;
import com.zalrano.ledflashlight.washer.manager.FlashlightBlinker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import static com.zalrano.ledflashlight.washer.FlashlightActivityTest.awaitTorch;
import static com.zalrano.ledflashlight.washer.FlashlightActivityTest.phone;
import static com.zalrano.ledflashlight.washer.FlashlightActivityTest.torchOn;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The call flash, on the real MyApplication (which hands CallScreenProvider to the call library). */
@RunWith(AppTestRunner.class)
public class CallScreenProviderTest {
    /**
     * Sends the broadcast with a caller number, then runs the main looper so the receivers have
     * handled it before this returns.
     */
    private void phoneState(String state) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5551234"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theTorchBlinksWhileACallRingsAndStopsWhenItIsAnswered() throws Exception {
        phone(true);
        Flashlight.getInstance().release();

        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        // On, then off, then on again, each within two seconds, shows a blink rather than a steady
        // light.
        assertTrue(awaitTorch(true, 2));
        assertTrue(awaitTorch(false, 2));
        assertTrue(awaitTorch(true, 2));

        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertFalse(FlashlightBlinker.getInstance().isBlinking());
        // Waits 600 ms and runs the looper, so any toggle the worker had already posted lands
        // before the torch is read.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(torchOn());
        // Ends the call so the phone is left idle.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
    }
}

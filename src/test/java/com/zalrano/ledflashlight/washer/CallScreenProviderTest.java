package com.zalrano.ledflashlight.washer;

import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.tormerio.flashlight.c;
import com.zalrano.ledflashlight.washer.manager.FlashlightBlinker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The call flash, on the real MyApplication (which hands CallScreenProvider to the call library). */
@RunWith(AppTestRunner.class)
public class CallScreenProviderTest {
    private CameraManager camera;

    private void phoneState(String state) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5551234"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean torchOn() {
        try {
            return shadowOf(camera).getTorchMode("0");
        } catch (NullPointerException neverSet) {
            return false;
        }
    }

    /** Runs the main looper until the torch reaches the state, for at most two seconds. */
    private boolean waitForTorch(boolean on) throws InterruptedException {
        for (int i = 0; i < 200 && torchOn() != on; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return torchOn() == on;
    }

    @Test
    public void theTorchBlinksWhileACallRingsAndStopsWhenItIsAnswered() throws Exception {
        camera = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(camera).addCamera("0", flash);
        c.a().g();

        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertTrue(waitForTorch(true));
        assertTrue(waitForTorch(false));
        assertTrue(waitForTorch(true));

        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertFalse(FlashlightBlinker.getInstance().isBlinking());
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(torchOn());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
    }
}

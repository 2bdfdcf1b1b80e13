/*
 * Checks that FlashlightBlinker switches the camera torch on and off repeatedly and leaves it off
 * once stopped. The test registers camera "0" with a flash unit on the CameraManager shadow and
 * releases the shared Flashlight instance before blinking starts. waitForTorch then runs the main
 * looper and polls the shadow torch mode, so each expected state is caught whenever the blinker
 * reaches it.
 */
package com.zalrano.ledflashlight.washer.manager;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;

import com.tormerio.app.framework.HSApplicationTest;
import com.tormerio.flashlight.Flashlight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = HSApplicationTest.DemoApplication.class)
public class FlashlightBlinkerTest {

    /** The host's torch state; false before the torch was ever set. */
    private boolean torchOn(CameraManager manager) {
        try {
            // The shadow throws NullPointerException for a camera whose torch mode was never set;
            // the catch treats that as off.
            return shadowOf(manager).getTorchMode("0");
        } catch (NullPointerException neverSet) {
            return false;
        }
    }

    /** Runs the main looper until the torch reaches the state, for at most two seconds. */
    private boolean waitForTorch(CameraManager manager, boolean on) throws InterruptedException {
        // Up to 200 rounds of idle plus a 10 ms sleep, about two seconds, so delayed toggles have
        // time to post.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (torchOn(manager) == on) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    @Test
    public void theCallBlinkTurnsTheTorchOnAndOffUntilStopped() throws Exception {
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(manager).addCamera("0", flash);
        Flashlight.getInstance().release();

        FlashlightBlinker.getInstance().startBlink();
        // Waiting for on, then off, then on proves the torch cycles, not just that it switched
        // once.
        assertTrue(waitForTorch(manager, true));
        assertTrue(waitForTorch(manager, false));
        assertTrue(waitForTorch(manager, true));

        FlashlightBlinker.getInstance().stopBlink();
        assertFalse(FlashlightBlinker.getInstance().isBlinking());
        // Gives any toggle already scheduled time to run; the torch must still end off.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(torchOn(manager));
    }
}

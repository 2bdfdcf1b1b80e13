/*
 * Checks under Robolectric that the torch controller and the shared flashlight switch the camera
 * torch through the shadowed CameraManager. Each test registers fake cameras with addCamera, which
 * sets only the flash-available flag, and then reads the torch state back from the shadow by
 * camera id. The controller test goes through open, start, setFlashOn, pause, start and stop in
 * that order, and expects the light to follow the lifecycle and to come back after a pause. The
 * flashlight tests release the singleton first, so it looks only at the cameras of the current
 * test.
 */
package com.ralraria.torch.control;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.tormerio.app.framework.HSApplicationTest;
import com.tormerio.flashlight.Flashlight;
import com.tormerio.flashlight.FlashlightListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = HSApplicationTest.DemoApplication.class)
public class TorchControllerTest {

    /**
     * Every call returns the same application CameraManager, so a test can keep the manager from
     * its first call and read the torch of cameras it adds later. Each call adds one camera with
     * new characteristics in which only the flash flag is set.
     */
    private CameraManager addCamera(String id, boolean flash) {
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadowOf(manager).addCamera(id, characteristics);
        return manager;
    }

    @Test
    public void theLightGoesOnAndOffOnTheCameraWithAFlash() {
        // Camera 0 has no flash and camera 1 has one. hasFlash being true and the torch lighting
        // on id 1 therefore show that the controller picked the camera that reports a flash, not
        // just the first id.
        CameraManager manager = addCamera("0", false);
        addCamera("1", true);
        TorchController torch = new TorchController();
        torch.open();
        assertTrue(torch.hasFlash());

        torch.start();
        // start alone leaves the torch off; only setFlashOn(true) lights it.
        assertFalse(shadowOf(manager).getTorchMode("1"));
        torch.setFlashOn(true);
        assertTrue(shadowOf(manager).getTorchMode("1"));
        // pause darkens the torch but keeps the on request, so the next start lights it again.
        torch.pause();
        assertFalse(shadowOf(manager).getTorchMode("1"));
        torch.start();
        assertTrue(shadowOf(manager).getTorchMode("1"));
        // Unlike pause, stop both darkens the torch and clears the on state.
        torch.stop();
        assertFalse(shadowOf(manager).getTorchMode("1"));
        assertFalse(torch.isFlashOn());
    }

    @Test
    public void withoutAFlashThereIsNoTorch() {
        addCamera("0", false);
        TorchController torch = new TorchController();
        torch.open();
        assertFalse(torch.hasFlash());
        // The singleton may still hold cameras from an earlier test. Releasing it makes it look
        // again, here at one flashless camera, so hasFlash is false and turnOn reports failure by
        // returning false.
        Flashlight.getInstance().release();
        assertFalse(Flashlight.getInstance().hasFlash());
        assertFalse(Flashlight.getInstance().turnOn());
    }

    @Test
    public void theSharedFlashlightTogglesTheSameTorchAndTellsItsListeners() {
        CameraManager manager = addCamera("0", true);
        final List<Boolean> states = new ArrayList<>();
        FlashlightListener listener = new FlashlightListener() {
            @Override
            public void onFlashlightChanged(boolean on) {
                states.add(on);
            }
        };
        Flashlight.getInstance().release();
        Flashlight.getInstance().addListener(listener);
        assertTrue(Flashlight.getInstance().turnOn());
        assertTrue(shadowOf(manager).getTorchMode("0"));
        Flashlight.getInstance().turnOff();
        assertFalse(shadowOf(manager).getTorchMode("0"));
        // The listener is removed so that the singleton, which outlives this test, stops calling
        // it.
        Flashlight.getInstance().removeListener(listener);
        // One turnOn followed by one turnOff gives exactly two callbacks, on and then off, in call
        // order.
        assertEquals(2, states.size());
        assertTrue(states.get(0));
        assertFalse(states.get(1));
    }
}

/*
 * Drives the torch of the first camera that reports a flash. open() picks the camera, then start,
 * pause and stop gate a running flag, while setFlashOn records the wanted light state. The torch
 * itself changes only through setTorch, which does nothing until open() has found a camera. Camera
 * service failures set AppConstants.tipsShown instead of throwing.
 */
package com.ralraria.torch.control;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.ralraria.led.AppConstants;
import com.tormerio.app.framework.HSApplication;

/**
 * The camera's torch, switched through the camera service (CameraManager.setTorchMode). Like a
 * camera session, it is started and stopped; while started, the light follows {@link #setFlashOn}.
 */
public class TorchController {
    private final CameraManager cameraManager;
    private String cameraId;
    private boolean running;
    private boolean flashOn;

    /** Takes the camera service of the application context. */
    public TorchController() {
        cameraManager = (CameraManager) HSApplication.getAppContext().getSystemService(Context.CAMERA_SERVICE);
    }

    /** Finds the camera with a flash; when the camera service fails, sets AppConstants.tipsShown. */
    public void open() {
        // Cleared first so that a failed or empty search leaves hasFlash() false.
        cameraId = null;
        try {
            for (String id : cameraManager.getCameraIdList()) {
                // The characteristic can be absent; comparing against Boolean.TRUE treats null as
                // no flash.
                if (Boolean.TRUE.equals(cameraManager.getCameraCharacteristics(id)
                        .get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                    cameraId = id;
                    return;
                }
            }
        } catch (Exception e) {
            AppConstants.tipsShown = true;
        }
    }

    /** Whether open() found a camera with a flash. */
    public boolean hasFlash() {
        return cameraId != null;
    }

    /** Whether the session is started. */
    public boolean isRunning() {
        return running;
    }

    /** Starts the session; the light takes the state last given to setFlashOn. */
    public void start() {
        running = true;
        // setFlashOn(true) while stopped only stores the wish; start() then lights the torch.
        setTorch(flashOn);
    }

    /** Stops the session for a while with the light off; start() brings the light back. */
    public void pause() {
        // flashOn is kept, so the next start() restores the light as it was.
        running = false;
        setTorch(false);
    }

    /** Stops the session and turns the light off. */
    public void stop() {
        running = false;
        // Unlike pause(), the wish is cleared, so the next start() leaves the light off.
        flashOn = false;
        setTorch(false);
    }

    /** Turns the light on or off; it shows only while the session is started. */
    public void setFlashOn(boolean on) {
        flashOn = on;
        if (running) {
            setTorch(on);
        }
    }

    /** Whether the light is on. */
    public boolean isFlashOn() {
        // Reports the requested state while running, not the hardware; a refused setTorchMode
        // still reads as on.
        return running && flashOn;
    }

    /** Sets the torch mode; a camera the service refuses sets AppConstants.tipsShown. */
    private void setTorch(boolean on) {
        // Before open(), or when no camera has a flash, every torch change is skipped silently.
        if (cameraId == null) {
            return;
        }
        try {
            cameraManager.setTorchMode(cameraId, on);
        } catch (Exception e) {
            AppConstants.tipsShown = true;
        }
    }
}

/*
 * Keeps one process-wide torch controller and a list of on/off listeners. The controller is made
 * and opened lazily by hasFlash(), which turnOn() calls first; isOn() never creates it and reads
 * false until then. Each change made through turnOn() or turnOff() is reported to every listener
 * with the state read back from the controller. release() turns the light off and drops the
 * controller, so the next hasFlash() builds a fresh one.
 */
package com.tormerio.flashlight;

import com.ralraria.torch.control.TorchController;

import java.util.ArrayList;
import java.util.List;

/**
 * The process-wide flashlight used outside the main screen (the toolbar button, the call blinker):
 * the same camera torch as the main screen, through {@link TorchController}.
 */
public class Flashlight {
    private static Flashlight instance;

    private final List<FlashlightListener> listeners = new ArrayList<>();
    private TorchController torch;

    /** The single instance. */
    public static synchronized Flashlight getInstance() {
        if (instance == null) {
            instance = new Flashlight();
        }
        return instance;
    }

    /** Adds a listener of the on/off state. */
    public void addListener(FlashlightListener listener) {
        // Duplicates are checked with equals, so adding the same listener twice leaves a single
        // entry and a single callback per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Removes a listener of the on/off state. */
    public void removeListener(FlashlightListener listener) {
        listeners.remove(listener);
    }

    /** Finds the torch when not found yet; whether the device has one. */
    public boolean hasFlash() {
        if (torch == null) {
            torch = new TorchController();
            torch.open();
        }
        return torch.hasFlash();
    }

    /** Turns the flashlight on; whether it is on. */
    public boolean turnOn() {
        if (!hasFlash()) {
            return false;
        }
        torch.start();
        torch.setFlashOn(true);
        notifyListeners();
        // Listeners are told before this returns and get the state actually read back, so a failed
        // start reports false to them as well as to the caller.
        return torch.isFlashOn();
    }

    /** Turns the flashlight off. */
    public void turnOff() {
        // Skips stop() and the listeners when no controller exists or it is already off, so
        // repeated calls send no duplicate off event.
        if (isOn()) {
            torch.stop();
            notifyListeners();
        }
    }

    /** Whether the flashlight is on. */
    public boolean isOn() {
        return torch != null && torch.isFlashOn();
    }

    /** Turns the flashlight off and lets the camera go; hasFlash() finds it again. */
    public void release() {
        turnOff();
        torch = null;
    }

    private void notifyListeners() {
        boolean on = isOn();
        // Iterates a copy, so a listener may add or remove listeners from inside its callback
        // without a ConcurrentModificationException.
        for (FlashlightListener listener : new ArrayList<>(listeners)) {
            listener.onFlashlightChanged(on);
        }
    }
}

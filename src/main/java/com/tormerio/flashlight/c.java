package com.tormerio.flashlight;

import com.ralraria.torch.control.TorchController;

import java.util.ArrayList;
import java.util.List;

/**
 * The process-wide flashlight used outside the main screen (the toolbar button, the call blinker):
 * the same camera torch as the main screen, through {@link TorchController}.
 */
public class c {
    private static c instance;

    private final List<e> listeners = new ArrayList<>();
    private TorchController torch;

    /** The single instance. */
    public static synchronized c a() {
        if (instance == null) {
            instance = new c();
        }
        return instance;
    }

    /** Adds a listener of the on/off state. */
    public void a(e listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Removes a listener of the on/off state. */
    public void b(e listener) {
        listeners.remove(listener);
    }

    /** Finds the torch when not found yet; whether the device has one. */
    public boolean b() {
        if (torch == null) {
            torch = new TorchController();
            torch.open();
        }
        return torch.hasFlash();
    }

    /** Turns the flashlight on; whether it is on. */
    public boolean d() {
        if (!b()) {
            return false;
        }
        torch.start();
        torch.setFlashOn(true);
        notifyListeners();
        return torch.isFlashOn();
    }

    /** Turns the flashlight off. */
    public void e() {
        if (f()) {
            torch.stop();
            notifyListeners();
        }
    }

    /** Whether the flashlight is on. */
    public boolean f() {
        return torch != null && torch.isFlashOn();
    }

    /** Turns the flashlight off and lets the camera go; b() finds it again. */
    public void g() {
        e();
        torch = null;
    }

    private void notifyListeners() {
        boolean on = f();
        for (e listener : new ArrayList<>(listeners)) {
            listener.a(on);
        }
    }
}

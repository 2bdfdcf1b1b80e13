/*
 * Keeps a process-wide record of whether the screen is interactive and when that last changed. It
 * reads the state from PowerManager on start() and again on each onScreenStateChanged().
 */
package com.zalrano.ledflashlight.washer.lockscreen;

import android.content.Context;
import android.os.PowerManager;

import com.tormerio.app.framework.HSApplication;

/**
 * Follows the screen's on/off state for the lock screen.
 */
public class LockScreenMonitor {
    private static LockScreenMonitor instance;

    private boolean screenOn;
    private long lastChangeTime;

    /** The single instance. */
    public static synchronized LockScreenMonitor getInstance() {
        if (instance == null) {
            instance = new LockScreenMonitor();
        }
        return instance;
    }

    /** Starts following: reads the screen's current state. */
    public void start() {
        screenOn = readScreenOn();
    }

    /** Reads the state again after a screen on/off broadcast, noting when it changed. */
    public void onScreenStateChanged() {
        boolean on = readScreenOn();
        if (on != screenOn) {
            screenOn = on;
            // Only a real change updates the time, so repeated broadcasts with the same state keep
            // the earlier timestamp. start() sets no time, so it stays 0 until the first change.
            lastChangeTime = System.currentTimeMillis();
        }
    }

    private boolean readScreenOn() {
        PowerManager power = (PowerManager) HSApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as screen off.
        return power != null && power.isInteractive();
    }
}

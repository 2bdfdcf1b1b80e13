/*
 * Drives the flashlight in two timed modes from background threads: a steady blink and a repeating
 * slow-then-fast pattern. Each mode has a flag and a worker thread. Start sets the flag and starts
 * the thread. Stop clears the flag, turns the light off, interrupts the thread and drops the
 * reference. Workers post on and off requests to the main looper rather than calling the
 * flashlight themselves, so every flashlight call runs on the main thread.
 */
package com.zalrano.ledflashlight.washer.manager;

import android.os.Handler;
import android.os.Looper;

public class FlashlightBlinker {

    private static FlashlightBlinker instance;

    private Handler handler;
    /**
     * Volatile so the worker sees it when stopBlink nulls it; a worker keeps looping only while
     * this field still refers to itself.
     */
    private volatile BlinkThread blinkThread;
    private volatile PatternThread patternThread;
    private boolean blinking = false;
    private boolean patterning = false;

    FlashlightBlinker() {
        handler = new Handler(Looper.getMainLooper());
    }

    public static synchronized FlashlightBlinker getInstance() {
        if (instance == null) {
            instance = new FlashlightBlinker();
        }
        return instance;
    }

    private void turnOn() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                com.tormerio.flashlight.Flashlight.getInstance().turnOn();
            }
        });
    }

    private void turnOff() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                com.tormerio.flashlight.Flashlight.getInstance().turnOff();
            }
        });
    }

    public void startBlink() {
        blinking = true;
        if (blinkThread == null) {
            blinkThread = new BlinkThread();
        }
        // A thread that is still alive is left running, so calling startBlink twice does not start
        // a second blinker.
        if (!blinkThread.isAlive()) {
            blinkThread.start();
        }
    }

    public void stopBlink() {
        blinking = false;
        turnOff();
        if (blinkThread != null) {
            // The interrupt cuts the current sleep short, and the worker ends at its next loop
            // check because the reference is now null. Before that it may post one more off
            // request.
            blinkThread.interrupt();
            blinkThread = null;
        }
    }

    public boolean isBlinking() {
        return blinking;
    }

    public void startPattern() {
        patterning = true;
        if (patternThread == null) {
            patternThread = new PatternThread();
        }
        if (!patternThread.isAlive()) {
            patternThread.start();
        }
    }

    public void stopPattern() {
        patterning = false;
        turnOff();
        if (patternThread != null) {
            patternThread.interrupt();
            patternThread = null;
        }
    }

    public boolean isPatterning() {
        return patterning;
    }

    private class BlinkThread extends Thread {
        @Override
        public void run() {
            // One pass lasts one second: on for 500 ms, then off for 500 ms.
            while (blinking && blinkThread == this) {
                turnOn();
                try {
                    sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                turnOff();
                try {
                    sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class PatternThread extends Thread {

        /**
         * Starts false, so the first step turns the light on. A cycle has twelve steps, which
         * leaves it false again, so each cycle starts with on.
         */
        private boolean toggle = false;
        private int slowCount = 0;
        private int fastCount = 0;

        @Override
        public void run() {
            while (patterning && patternThread == this) {
                if (toggle) {
                    turnOff();
                } else {
                    turnOn();
                }
                toggle = !toggle;
                // The first six steps last 1000 ms each and the next six 300 ms each, so a cycle
                // is 6 s of slow flashing followed by 1.8 s of fast flashing.
                if (slowCount < 6) {
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    slowCount++;
                } else if (fastCount < 6){
                    try {
                        sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    fastCount++;
                }
                // Both counters reach 6 only after the fast phase, and zeroing them restarts the
                // slow phase.
                if (slowCount == 6 && fastCount == 6) {
                    slowCount = 0;
                    fastCount = 0;
                }
            }
        }
    }
}

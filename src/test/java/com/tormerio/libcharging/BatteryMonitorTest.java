/*
 * Feeds the BatteryMonitor singleton battery broadcasts and reads back level, plug state, charging
 * stage and remaining minutes. sendBattery sends a sticky broadcast and moves the main looper 100
 * ms, so the monitor has handled it before the next assertion. Moving the looper further with
 * idleFor carries a trickle phase on to full. The monitor is one instance across tests, so every
 * test starts it and tearDown sends an unplugged reading and stops it.
 */
package com.tormerio.libcharging;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.notification.NotificationObserver;
import com.tormerio.commons.utils.DataBundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// Instrumented so that its clock is the looper clock that the test moves on.
@Config(application = ChargingTestApplication.class, instrumentedPackages = "com.tormerio.libcharging")
public class BatteryMonitorTest {

    /** The battery broadcast the system sends: raw level on a scale, and the charger type (0 = none). */
    public static void sendBattery(int level, int scale, int plugged) {
        // Temperature is fixed so that only level, scale and plug state vary between calls.
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        intent.putExtra(BatteryManager.EXTRA_SCALE, scale);
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        intent.putExtra(BatteryManager.EXTRA_TEMPERATURE, 300);
        // A sticky broadcast stays with the application, so a receiver registered later still gets
        // the latest reading.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
        // Moving the clock 100 ms lets the receiver and any short delayed work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * getInstance returns the same monitor in every test, which is why it is stopped after each.
     */
    private final BatteryMonitor monitor = BatteryMonitor.getInstance();

    @After
    public void stopMonitor() {
        // Leaves an unplugged half-full reading as the monitor's last input before it stops.
        sendBattery(50, 100, 0);
        monitor.stop();
    }

    @Test
    public void levelPlugStateRemainingMinutesAndStageFollowTheBroadcasts() {
        final List<String> states = new ArrayList<>();
        BatteryMonitor.BatteryListener listener = new BatteryMonitor.BatteryListener() {
            @Override
            public void onStateChanged(BatteryMonitor.ChargingState oldState, BatteryMonitor.ChargingState newState) {
                states.add(newState.name());
            }

            @Override
            public void onTemperatureChanged(float oldTemperature, float newTemperature) {
            }

            @Override
            public void onChargingTimeChanged(int minutes) {
            }

            @Override
            public void onLevelChanged(int oldLevel, int newLevel) {
            }
        };
        monitor.start();
        // Added after start, so the listener sees only the three changes sent below.
        monitor.addListener(listener);

        sendBattery(45, 50, BatteryManager.BATTERY_PLUGGED_AC);
        // 45 on a scale of 50 gives 45 * 100 / 50 = 90 percent.
        assertEquals(90, monitor.getLevel());
        assertTrue(monitor.isPlugged());
        // 1280 s is 21.3 minutes, so the remaining minutes are rounded down, not up.
        assertEquals(BatteryMonitor.ChargingState.STATE_CHARGING_CONTINUOUS, monitor.getChargingState());
        // (10 % * 100 s + 600 s) * 0.8 on AC = 1280 s
        assertEquals(21, monitor.getRemainingMinutes());

        sendBattery(30, 100, BatteryManager.BATTERY_PLUGGED_USB);
        // 30 of 100 on USB puts the monitor in the speed stage; 7600 s is 126.7 minutes, again
        // rounded down to 126.
        assertEquals(BatteryMonitor.ChargingState.STATE_CHARGING_SPEED, monitor.getChargingState());
        // 70 % * 100 s + 600 s = 7600 s on USB
        assertEquals(126, monitor.getRemainingMinutes());

        sendBattery(30, 100, 0);
        assertFalse(monitor.isPlugged());
        assertEquals(BatteryMonitor.ChargingState.STATE_DISCHARGING, monitor.getChargingState());
        // -1 stands for no remaining charging time while unplugged.
        assertEquals(-1, monitor.getRemainingMinutes());
        // One state name per broadcast above, in the order they were sent.
        assertEquals("[STATE_CHARGING_CONTINUOUS, STATE_CHARGING_SPEED, STATE_DISCHARGING]", states.toString());
        // The singleton would otherwise keep this listener into the next test.
        monitor.removeListener(listener);
    }

    @Test
    public void fullBatteryTricklesTenMinutesThenIsFullAndTheNextChargeStartsOver() {
        monitor.start();
        // A scale of 50: the full time counts on the percent, not on the raw reading.
        sendBattery(50, 50, BatteryManager.BATTERY_PLUGGED_AC);
        // 50 of 50 is 100 percent, which starts the trickle stage with ten minutes left.
        assertEquals(BatteryMonitor.ChargingState.STATE_CHARGING_TRICKLE, monitor.getChargingState());
        assertEquals(10, monitor.getRemainingMinutes());

        // Eleven minutes of looper time carry the monitor past the ten-minute trickle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        assertEquals(BatteryMonitor.ChargingState.STATE_CHARGING_FULL, monitor.getChargingState());
        assertEquals(0, monitor.getRemainingMinutes());

        sendBattery(50, 50, 0);
        // Unplugging and plugging in again at 100 percent restarts the trickle instead of staying
        // full.
        sendBattery(50, 50, BatteryManager.BATTERY_PLUGGED_AC);
        assertEquals(BatteryMonitor.ChargingState.STATE_CHARGING_TRICKLE, monitor.getChargingState());
    }
}

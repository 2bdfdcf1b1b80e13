/*
 * Shared fixture for the report tests. start() initialises the ChargingReportManager singleton
 * with the app's config and registers this object as its listener; stop() ends the charging
 * session and turns the report and BatteryMonitor off. The static helpers send broadcasts, step
 * the main looper one second at a time and take started activities from the shadow application.
 * The tests therefore see the engine only through intents, notifications and this listener's
 * logged list.
 */
package com.tormerio.chargingreport;

import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import com.tormerio.libcharging.BatteryMonitor;
import com.tormerio.libcharging.BatteryMonitorTest;
import com.tormerio.libcharging.ChargingModule;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sets the report engine up as the app does, records what it tells its listener, and sends the system's broadcasts.
 */
public class ChargingReportTestSupport implements ChargingReportListener {

    /** The events and ad records the engine reported, in order. */
    public final List<String> logged = new ArrayList<>();

    /** Starts the engine with the app's settings and this listener. */
    public ChargingReportTestSupport start() {
        // Uses the name CableReport, which appears in the ad events that the screens log.
        ChargingReportManager.getInstance().init(new ChargingReportConfig.Builder()
                .setName("CableReport")
                .setType(R.drawable.charging_report_status_bg_active)
                .setTitle("Smart charging")
                // Installed a day before the clock starts, so the activation window is over.
                .setInstallTime(-86400000L)
                .build());
        ChargingReportManager.getInstance().setListener(this);
        return this;
    }

    /** Turns the engine off again, so that the next test's Application gets fresh receivers. */
    public void stop() {
        // Ends the charging session, which the engine keeps from test to test.
        BatteryMonitorTest.sendBattery(50, 100, 0);
        // The disconnect is sent while the report is still on, so the engine handles it before
        // being turned off.
        send(Intent.ACTION_POWER_DISCONNECTED);
        ChargingModule.setChargingReportEnabled(false);
        BatteryMonitor.getInstance().stop();
        // Runs whatever the shutdown posted, so none of it is left for the next test.
        idle();
    }

    /** Sends a broadcast of the action to the app and runs what it posted. */
    public static void send(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        idle();
    }

    /** Where the view shows on the screen, which must be the whole of it. */
    public static Rect shownWhole(View view) {
        Rect shown = new Rect();
        assertTrue(view.getGlobalVisibleRect(shown));
        assertEquals(view.getHeight(), shown.height());
        return shown;
    }

    /** Runs the main looper for a second: the report screens animate without end, so it never runs empty. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The next activity the app started, or null. */
    public static Intent nextStarted() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app).getNextStartedActivity();
    }

    @Override
    public void dismissReport() {
    }

    @Override
    public void logAdShown(String placement, boolean shown) {
        // The ad: prefix lets tests tell ad records from plain events in the one list.
        logged.add("ad:" + placement + ":" + shown);
    }

    @Override
    public void logEvent(String event, boolean flurry, String... parametersAndValues) {
        // Keeps only the event name; the flag and the parameters are dropped.
        logged.add(event);
    }
}

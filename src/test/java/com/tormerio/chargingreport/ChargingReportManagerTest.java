/*
 * Drives the report engine end to end with system broadcasts. Battery levels go in through
 * BatteryMonitorTest, and the plug, unplug, screen-on and user-present actions go in through send.
 * The tests read back the screens the engine starts and the notifications 2030 (resident bar) and
 * 2031 (push). Time passes only when the main looper is idled, and because of the instrumented
 * packages the engine's clock is that looper clock. The engine keeps state between tests, so each
 * test moves the clock forward before starting it and ends the session in stop().
 */
package com.tormerio.chargingreport;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.tormerio.libcharging.BatteryMonitorTest;
import com.tormerio.libcharging.ChargingModule;
import com.tormerio.libcharging.ChargingTestApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static com.tormerio.chargingreport.ChargingReportTestSupport.nextStarted;
import static com.tormerio.chargingreport.ChargingReportTestSupport.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Instrumented so that the engine's clock is the looper clock that the tests move on.
@RunWith(RobolectricTestRunner.class)
@Config(application = ChargingTestApplication.class, instrumentedPackages = {"com.tormerio.chargingreport", "com.tormerio.libcharging"})
public class ChargingReportManagerTest {

    // Static, so it counts across the tests of this class: the first @Before idles one day, the
    // second two days, and so on.
    private static int testsRun;
    private ChargingReportTestSupport support;

    @Before
    public void startEngine() {
        // The engine keeps the last unplug time from test to test, and each test's clock starts
        // afresh: a day more per test keeps a plug from being taken for a quick replug.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(++testsRun));
        // An unplugged 40% state is set before start(), so the engine begins outside a charging
        // session.
        BatteryMonitorTest.sendBattery(40, 100, 0);
        support = new ChargingReportTestSupport().start();
    }

    @After
    public void stopEngine() {
        support.stop();
    }

    // The level is sent first and the connect action second, so the engine reads the new level
    // when it handles the broadcast.
    private static void plug(int level) {
        BatteryMonitorTest.sendBattery(level, 100, BatteryManager.BATTERY_PLUGGED_AC);
        send(Intent.ACTION_POWER_CONNECTED);
    }

    private static void unplug(int level) {
        BatteryMonitorTest.sendBattery(level, 100, 0);
        send(Intent.ACTION_POWER_DISCONNECTED);
    }

    // Sets both the locked flag and the restricted-input flag, so either KeyguardManager query
    // reads the lock.
    private static void lock(boolean locked) {
        KeyguardManager keyguard = (KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setKeyguardLocked(locked);
        shadowOf(keyguard).setInRestrictedInputMode(locked);
    }

    @Test
    public void plugOpensThePlugReportAndAQuickReplugOnlyTheGuide() {
        plug(40);
        Intent plugScreen = nextStarted();
        assertEquals(ChargingReportPlugActivity.class.getName(), plugScreen.getComponent().getClassName());
        assertEquals("Plug_Unlocked", plugScreen.getStringExtra("EXTRA_SCENE_NAME"));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(2030));

        // Unplugged after a minute: too short a charge for a report, and the resident bar goes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        unplug(41);
        assertNull(nextStarted());
        assertNull(shadowOf(notifications).getNotification(2030));

        // Plugging straight after the unplug starts only the guide and logs
        // ChargeReport_Guide_Shown. No logged entry carries the ad: prefix, so no ad record was
        // made.
        plug(41);
        assertEquals(ChargingReportGuideActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(support.logged.contains("ChargeReport_Guide_Shown"));
        assertFalse(support.logged.toString().contains("ad:"));
    }

    @Test
    public void unplugAfterTheMinimumChargeOpensTheUnplugReport() {
        plug(40);
        nextStarted();
        // Sixteen looper minutes pass before the unplug. The report then holds 70 - 40 = 30 points
        // and a duration of 16 min, checked within 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        unplug(70);
        Intent unplugScreen = nextStarted();
        assertEquals(ChargingReportUnplugActivity.class.getName(), unplugScreen.getComponent().getClassName());
        assertEquals("Unplug_Unlocked", unplugScreen.getStringExtra("EXTRA_SCENE_NAME"));
        ChargingReport report = unplugScreen.getParcelableExtra("EXTRA_KEY_CHARGING_REPORT");
        assertEquals(30, report.getChargingPercentage());
        assertEquals(Duration.ofMinutes(16).toMillis(), report.getChargingDuration(), 5000);
    }

    @Test
    public void lockedUnplugPostsThePushAndOpensTheReportAtUnlock() {
        plug(40);
        nextStarted();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        // With the keyguard locked at unplug, no activity starts and the push is posted.
        // User-present after unlocking opens the report with the Unplug_Locked scene and removes
        // the push.
        lock(true);
        unplug(70);
        assertNull(nextStarted());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(2031));

        lock(false);
        send(Intent.ACTION_USER_PRESENT);
        Intent unplugScreen = nextStarted();
        assertEquals(ChargingReportUnplugActivity.class.getName(), unplugScreen.getComponent().getClassName());
        assertEquals("Unplug_Locked", unplugScreen.getStringExtra("EXTRA_SCENE_NAME"));
        assertNull(shadowOf(notifications).getNotification(2031));
    }

    @Test
    public void screenOnAfterAQuarterHourOfChargingOpensTheChargingReport() {
        plug(40);
        nextStarted();
        // At 10 minutes, screen-on starts nothing. At 16 minutes in all it opens the charging
        // report, with the 55 - 40 = 15-point gain that the resent level gives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        send(Intent.ACTION_SCREEN_ON);
        assertNull(nextStarted());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        BatteryMonitorTest.sendBattery(55, 100, BatteryManager.BATTERY_PLUGGED_AC);
        send(Intent.ACTION_SCREEN_ON);
        Intent reportScreen = nextStarted();
        assertEquals(ChargingReportActivity.class.getName(), reportScreen.getComponent().getClassName());
        assertEquals("Charging", reportScreen.getStringExtra("EXTRA_SCENE_NAME"));
        ChargingReport report = reportScreen.getParcelableExtra("EXTRA_KEY_CHARGING_REPORT");
        assertEquals(15, report.getChargingPercentage());
    }

    @Test
    public void turningTheReportOffStopsItAndTurningItOnAgainBringsItBack() {
        // With the report off, plugging starts no screen, and the unplug at the same level ends
        // that session before the report is turned back on.
        ChargingModule.setChargingReportEnabled(false);
        plug(40);
        assertNull(nextStarted());
        unplug(40);

        ChargingModule.setChargingReportEnabled(true);
        // Unlike the immediate replug in the first test, this plug comes two minutes after the
        // unplug and opens the full plug report rather than the guide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        plug(40);
        assertEquals(ChargingReportPlugActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}

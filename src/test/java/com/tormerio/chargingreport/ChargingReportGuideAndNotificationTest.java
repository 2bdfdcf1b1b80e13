/*
 * Covers the report's entry points other than the engine's plug and unplug screens: the guide
 * activity, the resident charging notification and the report push. Each test starts the engine
 * through ChargingReportTestSupport and stops it afterwards. Activity starts are read from the
 * shadow application's queue with nextStarted. Notification clicks are fired as explicit
 * broadcasts to ChargingReportNotificationReceiver, followed by a looper idle so that the
 * receiver's posted work runs before the checks.
 */
package com.tormerio.chargingreport;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tormerio.chargingreport.notification.ChargingReportNotificationReceiver;
import com.tormerio.libcharging.BatteryMonitorTest;
import com.tormerio.libcharging.ChargingTestApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static com.tormerio.chargingreport.ChargingReportTestSupport.idle;
import static com.tormerio.chargingreport.ChargingReportTestSupport.nextStarted;
import static com.tormerio.chargingreport.ChargingReportTestSupport.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = ChargingTestApplication.class)
public class ChargingReportGuideAndNotificationTest {

    private ChargingReportTestSupport support;

    @Before
    public void startEngine() {
        // start() registers this fresh instance as the engine's listener, so its logged list holds
        // only this test's events.
        support = new ChargingReportTestSupport().start();
    }

    @After
    public void stopEngine() {
        support.stop();
    }

    @Test
    public void guideOpensTheChargingReportOnATapAndLeavesByItselfAfterSixSeconds() {
        ChargingReportGuideActivity guide = Robolectric.buildActivity(ChargingReportGuideActivity.class).setup().get();
        guide.findViewById(R.id.alert_content_button).performClick();
        assertEquals(ChargingReportActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(guide.isFinishing());

        // The activity is built up to resume and is not clicked. Idling seven looper seconds, one
        // more than the six the test expects, lets a delayed close run before the check.
        guide = Robolectric.buildActivity(ChargingReportGuideActivity.class).create().start().resume().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(guide.isFinishing());
    }

    @Test
    public void residentBarShowsTheLevelAndItsClickOpensTheChargingReport() {
        // The level is set to 55 of 100 on AC before the connect broadcast, so the engine reads
        // the 55% that the bar's title shows.
        BatteryMonitorTest.sendBattery(55, 100, BatteryManager.BATTERY_PLUGGED_AC);
        send(Intent.ACTION_POWER_CONNECTED);
        // Takes the screen that plugging starts off the queue, so the later nextStarted returns
        // the one the bar click opens.
        nextStarted();
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 2030 is the resident bar; its RemoteViews are inflated into a throwaway FrameLayout
        // so the title text can be read.
        View bar = shadowOf(notifications).getNotification(2030).contentView.apply(app, new FrameLayout(app));
        assertEquals("Charging 55%", ((TextView) bar.findViewById(R.id.charging_state_title)).getText().toString());

        app.sendBroadcast(new Intent("action_charging_state_bar").setClass(app, ChargingReportNotificationReceiver.class));
        idle();
        Intent report = nextStarted();
        assertEquals(ChargingReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("Charging", report.getStringExtra("EXTRA_SCENE_NAME"));
    }

    @Test
    public void pushClickOpensTheUnplugReportAndClearsThePush() {
        long now = System.currentTimeMillis();
        // A 16-minute report (960000 ms) from 40% to 70% is posted straight through the
        // notification manager, without a plug cycle; the push appears under id 2031.
        com.tormerio.chargingreport.notification.ChargingReportNotificationManager.getInstance()
                .showChargingReportPush(new ChargingReport(now - 960000, 40, now, 70, 0));
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getNotification(2031) != null);

        app.sendBroadcast(new Intent("action_charging_report_push").setClass(app, ChargingReportNotificationReceiver.class));
        idle();
        Intent report = nextStarted();
        assertEquals(ChargingReportUnplugActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("Unplug_Unlocked", report.getStringExtra("EXTRA_SCENE_NAME"));
        assertFalse(shadowOf(notifications).getNotification(2031) != null);
    }
}

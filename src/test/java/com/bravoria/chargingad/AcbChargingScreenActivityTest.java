/*
 * Drives the charging screen end to end from faked battery and power broadcasts, on the app's own
 * application and configuration. The main looper clock and the paused choreographer are the only
 * sources of time and frames. Each test plugs in through plugIn, which sends a battery state and
 * POWER_CONNECTED, finds the screen the app started and builds it. The tests then read the texts
 * and stage icons, let an ad fill the slot, swipe or flick the screen closed, or turn the feature
 * off from its menu. Report activities are found the same way, by scanning the started activities
 * for a class.
 */
package com.bravoria.chargingad;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.ads.NativeAd;
import com.tormerio.chargingreport.ChargingReport;
import com.tormerio.chargingreport.ChargingReportActivity;
import com.tormerio.chargingreport.ChargingReportUnplugActivity;
import com.tormerio.libcharging.BatteryMonitorTest;
import com.tormerio.libcharging.ChargingModule;
import com.zalrano.ledflashlight.washer.AppTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static com.tormerio.chargingreport.ChargingReportTestSupport.shownWhole;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The charging screen on the real MyApplication and config-r.ya, from the system's battery and power broadcasts. */
@RunWith(AppTestRunner.class)
// Instrumented so that the report engine and the app's install time run on the looper clock the tests move on.
@Config(instrumentedPackages = {"com.tormerio.chargingreport", "com.zalrano.ledflashlight.washer.util"})
public class AcbChargingScreenActivityTest {

    // Seven hours leaves an hour's margin past the reports' wait, so no test is held back by it.
    @Before
    public void chargingOnAndPastTheReportsFirstHours() {
        // The screen blinks and bubbles without end: frames come only as the test moves the clock.
        ShadowChoreographer.setPaused(true);
        // Clears any ad fill a previous test queued, so only a test that calls fillNextLoad gets
        // an ad.
        NativeAd.clearFills();
        // The user switches charging on; the reports wait ActivateChargingReportTime (6 h) from the install.
        ChargingModule.setChargingEnabled(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(7));
    }

    // Runs every main-looper task due within the next second, including those the broadcasts
    // posted.
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The next activity the app started of the class, or null. */
    private static Intent nextStarted(Class<?> activity) {
        Intent intent;
        // Drains the started-activity queue up to the first match, so starts of other classes
        // before it are dropped for good; returns null when the queue runs dry.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && !activity.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** Plugs the charger in at the level and opens the charging screen the app starts. */
    private static ActivityController<AcbChargingScreenActivity> plugIn(int level) {
        // The battery state goes first, so the level, here out of a scale of 100 on AC, is known
        // before the power broadcast opens the screen.
        BatteryMonitorTest.sendBattery(level, 100, BatteryManager.BATTERY_PLUGGED_AC);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle();
        ActivityController<AcbChargingScreenActivity> controller = Robolectric.buildActivity(AcbChargingScreenActivity.class,
                nextStarted(AcbChargingScreenActivity.class)).setup();
        idle();
        return controller;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void powerConnectedOpensTheScreenWithLevelTimeAndStage() {
        Activity activity = plugIn(55).get();
        assertEquals("55%", text(activity, R.id.charging_screen_battery_level_percent));
        // 45 % on AC: (45 * 100 s + 600 s) * 0.8 = 68 minutes
        assertEquals("1h 8m left until fully charged", text(activity, R.id.charging_screen_full_charge_left_describe));
        // Only the HH:mm shape is checked, since the value depends on the time of day.
        assertTrue(text(activity, R.id.charging_screen_time).matches("\\d\\d:\\d\\d"));
        // Below 80 %: the speed stage is reached, the continuous and trickle ones are not.
        assertEquals(0.2f, activity.findViewById(R.id.charging_screen_continuous_charge_state_icon).getAlpha(), 0.01f);
        assertEquals(0.2f, activity.findViewById(R.id.charging_screen_trickle_charge_state_icon).getAlpha(), 0.01f);

        // A battery of scale 50 at 45 is at 90 %.
        BatteryMonitorTest.sendBattery(45, 50, BatteryManager.BATTERY_PLUGGED_AC);
        idle();
        assertEquals("90%", text(activity, R.id.charging_screen_battery_level_percent));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void theAdTheVendorDeliversLeavesTheClockAndLevelInSight() {
        // Queued before plugIn so the screen's first ad request receives it; only the title and
        // the action text are checked below.
        NativeAd.fillNextLoad("Cable ad", "", "", "Go", null, null);
        Activity activity = plugIn(55).get();
        ViewGroup container = activity.findViewById(R.id.charging_screen_advertisement_container);
        // The ad comes as the clock moves on, and the next frame lays it out.
        idle();
        idle();
        assertEquals("Cable ad", ((TextView) container.findViewById(net.vallara.ads.R.id.ad_title)).getText().toString());
        // The ad slot must start below the clock-and-level content, not cover it.
        assertTrue(container.getTop() >= activity.findViewById(R.id.charging_screen_content).getBottom());
        // On a 360x640 dp phone the ad's title and button show whole inside the slot.
        Rect slot = new Rect();
        container.getGlobalVisibleRect(slot);
        for (int id : new int[] {net.vallara.ads.R.id.ad_title, net.vallara.ads.R.id.ad_action}) {
            // Each view's rectangle from shownWhole must lie inside the slot's visible rectangle.
            assertTrue(slot.contains(shownWhole(container.findViewById(id))));
        }
    }

    @Test
    public void swipingUpClosesTheScreen() {
        Activity activity = plugIn(55).get();
        View layout = activity.findViewById(R.id.slidingFinishLayout);
        // The drag starts mid-width at 90 % of the height and climbs in 20 px steps to 10 %, with
        // 2 ms of event time per pixel travelled: a slow drag over most of the screen.
        int x = layout.getWidth() / 2;
        int bottom = layout.getHeight() * 9 / 10;
        long down = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, bottom, 0));
        for (int y = bottom - 20; y > layout.getHeight() / 10; y -= 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(down, down + (bottom - y) * 2, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The finger lifts 2 s after touching down, far slower than the flick in the next test.
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down + 2000, MotionEvent.ACTION_UP, x, layout.getHeight() / 10, 0));
        // Lets delayed work from the release run before the draw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The host draws no frames; a draw runs the layout's scroll to its end.
        activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aQuickFlickUpClosesTheScreenAndTheChargingReportFollows() {
        ActivityController<AcbChargingScreenActivity> controller = plugIn(55);
        // The report follows a charge of a quarter of an hour (TimeThresholdSecond 900).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        Activity activity = controller.get();
        View layout = activity.findViewById(R.id.slidingFinishLayout);
        int x = layout.getWidth() / 2;
        int bottom = layout.getHeight() * 9 / 10;
        long down = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, bottom, 0));
        // 30 px every 10 ms, far faster than the fling threshold, and well short of a third of the height.
        for (int i = 1; i <= 3; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x, bottom - i * 30, 0));
        }
        // Released 40 ms after the down, 90 px above it.
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, x, bottom - 90, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        assertTrue(activity.isFinishing());

        // The lifecycle is run through to destroy before the report is looked for, and the idle
        // lets work posted on the way run.
        controller.pause().stop().destroy();
        idle();
        Intent report = nextStarted(ChargingReportActivity.class);
        // The scene extra names where the report came from; here it is the charging screen.
        assertEquals("Charging", report.getStringExtra("EXTRA_SCENE_NAME"));
    }

    @Test
    public void closeDialogTurnsTheChargingScreenOffAndTheReportKeepsCounting() {
        Activity activity = plugIn(60).get();
        // Checked first, so the false after the dialog shows that the dialog changed it.
        assertTrue(ChargingAdManager.getInstance().isEnabled());
        activity.findViewById(R.id.charging_screen_menu).performClick();
        // The menu opens a popup window, not a dialog; its close entry then raises the
        // AlertDialog.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.txt_close_charging_boost).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // In this dialog the negative button is the one that confirms turning the screen off.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertFalse(ChargingAdManager.getInstance().isEnabled());
        assertFalse(ChargingModule.isChargingModuleEnabled());

        // Charged from 60 % to 90 % in 16 minutes: the unplug report tells of 30 %.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        // The level reaches 90 while still on AC, then a plugged value of 0 and POWER_DISCONNECTED
        // end the charge.
        BatteryMonitorTest.sendBattery(90, 100, BatteryManager.BATTERY_PLUGGED_AC);
        BatteryMonitorTest.sendBattery(90, 100, 0);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        idle();
        ChargingReport report = nextStarted(ChargingReportUnplugActivity.class).getParcelableExtra("EXTRA_KEY_CHARGING_REPORT");
        // 90 − 60 = 30: the report counts from the plug-in level to the last level before the
        // unplug.
        assertEquals(30, report.getChargingPercentage());
    }
}

package com.bravoria.chargingad;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.tormerio.libcharging.BatteryMonitor;
import com.tormerio.libcharging.BatteryMonitorTest;
import com.tormerio.libcharging.ChargingModule;
import com.tormerio.libcharging.ChargingTestApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = ChargingTestApplication.class, instrumentedPackages = "com.tormerio.libcharging")
public class AcbChargingScreenActivityTest {

    @Before
    public void chargeAt55() {
        // The screen blinks and bubbles without end: frames come only as the test moves the clock.
        ShadowChoreographer.setPaused(true);
        ChargingModule.setChargingModuleEnabled(true);
        BatteryMonitor.getInstance().start();
        BatteryMonitorTest.sendBattery(55, 100, BatteryManager.BATTERY_PLUGGED_AC);
    }

    @After
    public void stopMonitor() {
        BatteryMonitorTest.sendBattery(55, 100, 0);
        BatteryMonitor.getInstance().stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static Activity open(Intent intent) {
        Activity activity = Robolectric.buildActivity(AcbChargingScreenActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void powerConnectedOpensTheScreenWithLevelTimeAndStage() {
        ChargingAdManager.init();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AcbChargingScreenActivity.class.getName(), intent.getComponent().getClassName());

        Activity activity = open(intent);
        assertEquals("55%", text(activity, R.id.charging_screen_battery_level_percent));
        // 45 % on AC: (45 * 100 s + 600 s) * 0.8 = 68 minutes
        assertEquals("1h 8m left until fully charged", text(activity, R.id.charging_screen_full_charge_left_describe));
        assertTrue(text(activity, R.id.charging_screen_time).matches("\\d\\d:\\d\\d"));
        // Below 80 %: the speed stage is reached, the continuous and trickle ones are not.
        assertEquals(0.2f, activity.findViewById(R.id.charging_screen_continuous_charge_state_icon).getAlpha(), 0.01f);
        assertEquals(0.2f, activity.findViewById(R.id.charging_screen_trickle_charge_state_icon).getAlpha(), 0.01f);
    }

    @Test
    public void swipingUpClosesTheScreen() {
        Activity activity = open(new Intent(RuntimeEnvironment.getApplication(), AcbChargingScreenActivity.class));
        View layout = activity.findViewById(R.id.slidingFinishLayout);
        int x = layout.getWidth() / 2;
        int bottom = layout.getHeight() * 9 / 10;
        long down = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, bottom, 0));
        for (int y = bottom - 20; y > layout.getHeight() / 10; y -= 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(down, down + (bottom - y) * 2, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down + 2000, MotionEvent.ACTION_UP, x, layout.getHeight() / 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The host draws no frames; a draw runs the layout's scroll to its end.
        activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aQuickFlickUpClosesTheScreen() {
        Activity activity = open(new Intent(RuntimeEnvironment.getApplication(), AcbChargingScreenActivity.class));
        View layout = activity.findViewById(R.id.slidingFinishLayout);
        int x = layout.getWidth() / 2;
        int bottom = layout.getHeight() * 9 / 10;
        long down = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, bottom, 0));
        // 30 px every 10 ms, far faster than the fling threshold, and well short of a third of the height.
        for (int i = 1; i <= 3; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x, bottom - i * 30, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, x, bottom - 90, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeDialogTurnsTheChargingScreenOff() {
        Activity activity = open(new Intent(RuntimeEnvironment.getApplication(), AcbChargingScreenActivity.class));
        assertTrue(ChargingAdManager.getInstance().isEnabled());
        activity.findViewById(R.id.charging_screen_menu).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.txt_close_charging_boost).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertFalse(ChargingAdManager.getInstance().isEnabled());
        assertFalse(ChargingModule.isChargingModuleEnabled());
    }
}

/*
 * Drives FlashlightActivity as a user would: the launcher intent, real taps and drags on the dial,
 * and the shadow camera's torch read back. The static helpers phone, torchOn and awaitTorch are
 * shared with CallScreenProviderTest. Touches are given in skin coordinates and mapped to window
 * pixels with the activity's scale. Blink timing is measured against the wall clock while the main
 * looper is run by hand, because the app's workers post their torch changes to that looper.
 */
package com.zalrano.ledflashlight.washer;

import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ralraria.led.AppConstants;
import com.ralraria.led.WasherLedSkin;
import com.ralraria.view.FlashlightDialView;
import com.tormerio.commons.utils.Preferences;
import com.zalrano.ledflashlight.washer.lockscreen.LockJobService;
import com.zalrano.ledflashlight.washer.lockscreen.LockService;
import com.zalrano.ledflashlight.washer.service.DaemonService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The flashlight screen as a user meets it: MyApplication from the manifest, FlashlightActivity by its launcher intent.
 * AppTestRunner keeps the singletons MyApplication starts away from the library tests.
 */
@RunWith(AppTestRunner.class)
public class FlashlightActivityTest {
    /**
     * Set by open; finish tears it down after each test unless a test has already done so and
     * cleared it.
     */
    private ActivityController<FlashlightActivity> controller;

    /** The app's camera service. */
    private static CameraManager cameras() {
        return (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
    }

    /** A phone with one camera, with or without a flash, of a returning user (the welcome already seen). */
    static void phone(boolean flash) {
        // Camera "0" with FLASH_INFO_AVAILABLE set as asked, and the welcome flag set so the
        // launch goes straight to the dial.
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(camera).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadowOf(cameras()).addCamera("0", camera);
        Preferences.getDefault().putBoolean("WELCOME_HAS_SHOWED", true);
    }

    /** Starts FlashlightActivity by the intent, as Android does. */
    private FlashlightActivity open(Intent intent) {
        controller = Robolectric.buildActivity(FlashlightActivity.class, intent).setup();
        return controller.get();
    }

    /** Starts the app by its launcher intent on a phone with or without a flash. */
    private FlashlightActivity start(boolean flash) {
        phone(flash);
        Context app = RuntimeEnvironment.getApplication();
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    @After
    public void finish() {
        // A test that fails before open leaves this null.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private FlashlightDialView dial(FlashlightActivity activity) {
        // Returns the first FlashlightDialView directly under root_view, or null if there is none.
        ViewGroup root = activity.findViewById(com.bravoria.chargingad.R.id.root_view);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof FlashlightDialView) {
                return (FlashlightDialView) root.getChildAt(i);
            }
        }
        return null;
    }

    /** Whether the camera's torch is on (off until the app first sets it). */
    static boolean torchOn() {
        try {
            // Reading a torch mode that was never set throws NullPointerException, which is
            // counted as off.
            return shadowOf(cameras()).getTorchMode("0");
        } catch (NullPointerException neverSet) {
            return false;
        }
    }

    /** A finger's press and lift on the screen at a point of the skin (the dial's own coordinates). */
    private void touch(FlashlightActivity activity, float skinX, float skinY, float moveX) {
        // The dial's window position plus the skin point times the activity's scale; with scaleX 2
        // and the dial at x 0, skin x 100 lands on window x 200.
        int[] at = new int[2];
        dial(activity).getLocationInWindow(at);
        float x = at[0] + skinX * activity.scaleX;
        float y = at[1] + skinY * activity.scaleY;
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Drags in 10 px moves, so a moveX of 95 gives nine moves and then the lift at +95.
        for (int step = 1; step <= Math.abs(moveX) / 10; step++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + step, MotionEvent.ACTION_MOVE,
                    x + Math.signum(moveX) * 10 * step, y, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x + moveX, y, 0));
        // Half a second of looper time lets the tap's handlers and animations finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Taps the switch (its upper part, where a tap turns it over either way). */
    private void tapSwitch(FlashlightActivity activity) {
        WasherLedSkin skin = WasherLedSkin.getInstance();
        // Horizontal centre of the switch, 10 px below its top edge.
        touch(activity, skin.switchX + skin.switchWidth / 2, skin.switchY + 10, 0);
    }

    /** Runs the main looper (the app's workers post to it) until the torch is in the state, for at most the seconds. */
    static boolean awaitTorch(boolean on, int seconds) throws InterruptedException {
        // seconds × 100 rounds of 10 ms, so 3 gives up to 300 rounds, about three seconds.
        for (int i = 0; i < seconds * 100 && torchOn() != on; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return torchOn() == on;
    }

    @Test
    public void startShowsTheDial() {
        FlashlightActivity activity = start(true);
        assertTrue(activity.getApplication() instanceof MyApplication);
        // getNextStartedService hands back started services in order, so the app must start these
        // three in exactly this order.
        for (Class<?> service : new Class<?>[] {LockService.class, DaemonService.class, LockJobService.class}) {
            assertEquals(service.getName(), shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
        }
        FlashlightDialView dial = dial(activity);
        assertTrue(dial.isShown());
        assertTrue(dial.getWidth() > 0 && dial.getHeight() > 0);
    }

    @Test
    public void theSwitchTurnsTheTorchOnAndOff() throws Exception {
        FlashlightActivity activity = start(true);
        assertFalse(torchOn());
        tapSwitch(activity);
        assertTrue(awaitTorch(true, 3));
        tapSwitch(activity);
        assertTrue(awaitTorch(false, 3));
    }

    /** Moves the frequency strip by a number of levels (a drag to the right raises the level). */
    private void dragStrip(FlashlightActivity activity, int levels) {
        // Touches at skin point (160, 60) and slides levels × AppConstants.offsetY; a negative
        // count slides left.
        touch(activity, 160, 60, levels * AppConstants.offsetY);
    }

    /** The times (ms) at which the torch changed state while the main looper ran for the given time. */
    private List<Long> torchChanges(long millis) throws InterruptedException {
        List<Long> changes = new ArrayList<>();
        boolean last = torchOn();
        // Milliseconds since the poll began; the looper is idled every 2 ms, so a change is timed
        // to within a few ms of when it was posted.
        long start = System.nanoTime() / 1000000;
        for (long now = start; now - start < millis; now = System.nanoTime() / 1000000) {
            shadowOf(Looper.getMainLooper()).idle();
            if (torchOn() != last) {
                last = !last;
                changes.add(now - start);
            }
            Thread.sleep(2);
        }
        return changes;
    }

    @Test
    public void eachLevelBlinksTheTorchAtItsInterval() throws Exception {
        FlashlightActivity activity = start(true);
        tapSwitch(activity);
        assertTrue(awaitTorch(true, 3));
        // At level 0 the torch must make no change at all during half a second.
        assertTrue("level 0 is a steady light", torchChanges(500).isEmpty());
        tapSwitch(activity);
        assertTrue(awaitTorch(false, 3));

        // From level 0, nine levels up blinks every 100 ms; two down from there, at level 7, it
        // blinks every 300 ms.
        dragStrip(activity, 9);
        tapSwitch(activity);
        assertInterval(100, torchChanges(1000));
        tapSwitch(activity);
        assertTrue(awaitTorch(false, 3));

        dragStrip(activity, -2);
        tapSwitch(activity);
        // 1600 ms gives room for at least four changes at 300 ms.
        assertInterval(300, torchChanges(1600));
    }

    @Test
    public void afterHomeAndBackTheLevelStartsAgainFromZero() {
        FlashlightActivity activity = start(true);
        dragStrip(activity, 6);
        // A drag of six levels sets the shared level value to exactly 6.
        assertEquals(6, AppConstants.stateDefault);
        activity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
        // After the home-key broadcast, a stop and restart must bring the level back to 0, and a
        // further drag then counts up from there.
        controller.pause().stop().restart().resume();
        assertEquals(0, AppConstants.stateDefault);
        dragStrip(activity, 1);
        assertEquals(1, AppConstants.stateDefault);
    }

    /** The torch kept changing state, every `millis` ms (the median gap, so a stalled poll doesn't count). */
    private static void assertInterval(long millis, List<Long> changes) {
        // Four changes give three gaps, the fewest that still allow a median.
        assertTrue(changes.toString(), changes.size() >= 4);
        List<Long> gaps = new ArrayList<>();
        for (int i = 1; i < changes.size(); i++) {
            gaps.add(changes.get(i) - changes.get(i - 1));
        }
        Collections.sort(gaps);
        // With gaps 100, 101 and 180 the median is 101, so one stalled poll does not spoil the
        // result.
        long median = gaps.get(gaps.size() / 2);
        // Accepts from 10 ms early to 60 ms late; for 100 that is 90 to 160 ms.
        assertTrue(changes.toString(), median >= millis - 10 && median <= millis + 60);
    }

    @Test
    public void withoutAFlashTheScreenIsTheLight() throws Exception {
        FlashlightActivity activity = start(false);
        View cover = activity.getCoverView();
        // Without a flash the cover view is the light, so it must show without any tap and the
        // torch must stay off.
        assertTrue("the screen light comes on by itself", awaitVisible(cover, true));
        tapSwitch(activity);
        assertTrue(awaitVisible(cover, false));
        tapSwitch(activity);
        assertTrue(awaitVisible(cover, true));
        assertFalse(torchOn());
    }

    /** Runs the main looper and the clock until the view is shown or hidden, for at most three seconds. */
    private boolean awaitVisible(View view, boolean shown) throws InterruptedException {
        // Each round sleeps 10 ms and moves the looper clock 50 ms, up to 300 rounds.
        for (int i = 0; i < 300 && (view.getVisibility() == View.VISIBLE) != shown; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return (view.getVisibility() == View.VISIBLE) == shown;
    }

    @Test
    public void theSoundSettingSwitchesTheClicksOnAndOff() {
        phone(true);
        Context app = RuntimeEnvironment.getApplication();
        for (int sound : new int[] {0, 1}) {
            // Writes the sound preference before each launch, so the activity reads the new value
            // when it is created.
            app.getSharedPreferences("ihandy_sound_state", Context.MODE_PRIVATE).edit().putInt("ihandy_sound_state", sound).commit();
            FlashlightActivity activity = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            // Clears the tones from earlier rounds, so only the tap's own clicks are counted.
            ShadowToneGenerator.reset();
            tapSwitch(activity);
            assertEquals(sound == 1, !ShadowToneGenerator.getPlayedTones().isEmpty());
            controller.pause().stop().destroy();
            // Cleared so the @After teardown does not destroy the same controller a second time.
            controller = null;
        }
    }
}

/*
 * Checks that tapping either home-screen widget starts the flashlight screen, and that the screen
 * then turns the torch on. The test registers camera "0" with a flash unit and marks the welcome
 * as shown. For each provider it creates a widget through Robolectric's widget manager, clicks the
 * widget's button and reads the intent that was started. It builds the real activity from that
 * intent, and awaitTorchOn polls the camera shadow while draining the main looper. Each round
 * tears the screen down, so the next provider starts on a fresh screen.
 */
package com.zalrano.ledflashlight.washer.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.View;

import com.ralraria.led.AppConstants;
import com.sunspotmix.torch.R;
import com.tormerio.commons.utils.Preferences;
import com.zalrano.ledflashlight.washer.AppTestRunner;
import com.zalrano.ledflashlight.washer.FlashlightActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home-screen widgets, on the app's own MyApplication (from the manifest).
 * AppTestRunner keeps the singletons MyApplication starts away from the library tests.
 */
@RunWith(AppTestRunner.class)
public class WasherWidgetTest {

    /** Runs the main looper (the dial's worker posts to it) until the torch is on, for at most three seconds. */
    private static boolean awaitTorchOn(CameraManager cameras) throws InterruptedException {
        // 300 tries with a 10 ms sleep each give the three-second cap. Each try idles the main
        // looper first, so callbacks posted by the worker run before the torch mode is read.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Reading camera "0" before anything set its torch mode throws
                // NullPointerException, which the catch below treats as not on yet.
                if (shadowOf(cameras).getTorchMode("0")) {
                    return true;
                }
            } catch (NullPointerException neverSet) {
                // the torch was not set yet
            }
            // A real sleep, not looper time, so the background worker gets wall-clock time to run.
            Thread.sleep(10);
        }
        return false;
    }

    @Test
    public void aWidgetTapOpensTheFlashlightScreenAndTurnsTheTorchOn() throws Exception {
        CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameras).addCamera("0", flash);
        Preferences.getDefault().putBoolean("WELCOME_HAS_SHOWED", true);
        for (Class<?> provider : new Class<?>[] {WasherWidget.class, WasherWidgetSmall.class}) {
            // Reset each round, because the tap is expected to raise the count from 0 to exactly
            // 1.
            AppConstants.lcdTipCount = 0;
            ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
            // The large provider pairs with washer_widget_layout and widgetbtn, the small one with
            // washer_widget_layout_small and widgetbtnsmall.
            int layout = provider == WasherWidget.class ? R.layout.washer_widget_layout : R.layout.washer_widget_layout_small;
            int button = provider == WasherWidget.class ? R.id.widgetbtn : R.id.widgetbtnsmall;
            // The raw Class cast lets one loop hand either provider type to createWidget.
            @SuppressWarnings("unchecked")
            int id = widgets.createWidget((Class) provider, layout);

            View widget = widgets.getViewFor(id);
            widget.findViewById(button).performClick();
            // Drains the main looper so work posted by the click runs before the started activity
            // is read.
            shadowOf(Looper.getMainLooper()).idle();

            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals("com.zalrano.ledflashlight.washer.FlashlightActivity", started.getComponent().getClassName());
            assertEquals(1, AppConstants.lcdTipCount);
            // The activity is built from the very intent the widget sent, so anything the widget
            // put in it reaches the screen.
            ActivityController<FlashlightActivity> screen = Robolectric.buildActivity(FlashlightActivity.class, started).setup();
            assertTrue(awaitTorchOn(cameras));
            // The screen is destroyed before the next round, which reuses the same camera manager.
            screen.pause().stop().destroy();
        }
    }
}

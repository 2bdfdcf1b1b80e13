/*
 * Checks that plugging in power outside the app counts the connection and opens the charging alert
 * screen. The test sets Utils' cached first-launch time through reflection to four hours ago, so
 * the wait since first launch counts as over. It sends ACTION_POWER_CONNECTED and idles the main
 * looper. tearDown writes 0L back because the static field would otherwise carry into later tests
 * in the same run.
 */
package com.zalrano.ledflashlight.washer.receiver;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateUtils;

import com.tormerio.chargingalert.ChargingAlertFullScreenActivity;
import com.zalrano.ledflashlight.washer.util.GuideAlertUtils;
import com.zalrano.ledflashlight.washer.util.Utils;

import com.zalrano.ledflashlight.washer.AppTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Power connected, on the real MyApplication and config-r.ya. */
@RunWith(AppTestRunner.class)
public class PowerActionDispatcherTest {

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Utils.class, "cachedFirstLaunchTime", 0L);
    }

    @Test
    public void pluggingInOutsideTheAppPromptsForTheChargingFeature() {
        Application app = RuntimeEnvironment.getApplication();
        // The prompt waits GuideAlertDelayTime (3 h) from the first launch: that was 4 h ago.
        ReflectionHelpers.setStaticField(Utils.class, "cachedFirstLaunchTime", System.currentTimeMillis() - 4 * DateUtils.HOUR_IN_MILLIS);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();

        // This broadcast is the first connection counted.
        assertEquals(1, GuideAlertUtils.getPowerConnectTimes());
        Intent alert = shadowOf(app).getNextStartedActivity();
        // Other activities may be started first; the loop skips them until
        // ChargingAlertFullScreenActivity's intent.
        while (alert != null && !ChargingAlertFullScreenActivity.class.getName().equals(alert.getComponent().getClassName())) {
            alert = shadowOf(app).getNextStartedActivity();
        }
        // The alert is started with extra_from set to "onCharging".
        assertEquals("onCharging", alert.getStringExtra("extra_from"));
    }
}

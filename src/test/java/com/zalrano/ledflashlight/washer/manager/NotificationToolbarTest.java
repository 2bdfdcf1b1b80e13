/*
 * Exercises the ongoing toolbar notification the app posts under id 0. The test inflates the
 * notification's RemoteViews into a live view, taps its buttons, and checks the Wi-Fi state, the
 * torch on camera "0", the activities started and the icons. icon re-reads the posted notification
 * each time, so an icon assertion proves the toolbar was posted again with new views, not that the
 * inflated copy changed.
 */
package com.zalrano.ledflashlight.washer.manager;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sunspotmix.torch.R;
import com.zalrano.ledflashlight.washer.AppTestRunner;
import com.zalrano.ledflashlight.washer.notification.NotificationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class NotificationToolbarTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theOngoingToolbarTogglesWifiAndTheTorchAndOpensItsScreens() throws InterruptedException {
        CameraManager camera = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(camera).addCamera("0", flash);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts enabled so the first tap has to switch it off.
        wifi.setWifiEnabled(true);

        Notification toolbar = posted();
        assertTrue((toolbar.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Every click below goes to this one inflated view; its handlers fire the notification's
        // PendingIntents.
        View bar = toolbar.contentView.apply(app, new FrameLayout(app));
        // The boost icon is a BitmapDrawable, so it was set from a bitmap, not from a resource id.
        assertTrue(((ImageView) bar.findViewById(R.id.iv_boost)).getDrawable() instanceof BitmapDrawable);

        click(bar, R.id.wifi_layout);
        assertFalse(wifi.isWifiEnabled());
        assertEquals(R.drawable.notification_toolbar_wifi_off, icon(R.id.iv_wifi));
        click(bar, R.id.flashlight_layout);
        assertTrue(shadowOf(camera).getTorchMode("0"));
        assertEquals(R.drawable.notification_toolbar_flashlight_on, icon(R.id.iv_flash_light));
        Thread.sleep(450); // the toolbar takes a second tap within 400 ms for a double tap
        click(bar, R.id.flashlight_layout);
        assertFalse(shadowOf(camera).getTorchMode("0"));
        assertEquals(R.drawable.notification_toolbar_flashlight_off, icon(R.id.iv_flash_light));

        // Drops activities started earlier, so the next read is the one the boost tap started.
        shadowOf(app).clearNextStartedActivities();
        click(bar, R.id.boost_layout);
        Intent boost = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), boost.getComponent().getClassName());
        // The boost, clock and data taps reach NotificationActivity with these action strings,
        // which NotificationActivityTest replays.
        assertEquals("action_boost_toolbar", boost.getAction());
        click(bar, R.id.clock_layout);
        assertEquals("action_clock_click", shadowOf(app).getNextStartedActivity().getAction());
        click(bar, R.id.data_layout);
        assertEquals("action_data", shadowOf(app).getNextStartedActivity().getAction());
    }

    private Notification posted() {
        // Reads the notification posted under id 0, the toolbar's id.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    /** The drawable the posted toolbar shows in the image view. */
    private int icon(int id) {
        ImageView view = posted().contentView.apply(app, new FrameLayout(app)).findViewById(id);
        // getCreatedFromResId gives the resource the drawable was loaded from, which can be
        // compared with R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static void click(View bar, int id) {
        bar.findViewById(id).performClick();
        // One second of looper time lets the tap's intent be handled and the toolbar be posted
        // again before the assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}

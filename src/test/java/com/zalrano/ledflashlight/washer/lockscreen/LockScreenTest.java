/*
 * Drives the lock screen under the app's test runner. A started LockService opens
 * LockScreenActivity on screen off, and a destroyed one does not. Dragging the activity's bottom
 * bar up starts a dialer or a camera intent, depending on the pager page. pullTheBar() fakes that
 * drag as touch events and idles two seconds of looper time before reading the started activity.
 */
package com.zalrano.ledflashlight.washer.lockscreen;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sunspotmix.torch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.zalrano.ledflashlight.washer.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class LockScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void screenOffOpensTheLockScreenWithTimeNotificationsAndTheSlideBar() {
        Intent service = null;
        // Drains the services started at app start and keeps the last LockService intent, so the
        // service is built with the intent the app used.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (LockService.class.getName().equals(started.getComponent().getClassName())) {
                service = started;
            }
        }
        Robolectric.buildService(LockService.class, service).create().startCommand(0, 1);
        // Cleared so the next started activity can only come from the screen-off broadcast.
        shadowOf(app).clearNextStartedActivities();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), opened.getComponent().getClassName());

        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class, opened).setup().get();
        // The time shows one or two hour digits, a colon and two minute digits, with anything
        // after, and the date matches the long date format for today.
        assertTrue(((TextView) lock.findViewById(R.id.lock_screen_time)).getText().toString().matches("\\d{1,2}:\\d{2}.*"));
        assertEquals(DateFormat.getLongDateFormat(lock).format(new Date()),
                ((TextView) lock.findViewById(R.id.lock_screen_date)).getText().toString());

        // On the first page the bar opens the dialer. On page 2, the notification page, the
        // permission prompt shows, its button opens notification listener settings, and the bar
        // opens the still-image camera instead.
        assertEquals(Intent.ACTION_DIAL, pullTheBar(lock).getAction());
        ((ViewPager) lock.findViewById(R.id.lock_screen_pager)).setCurrentItem(2, false);
        assertTrue(lock.isOnNotificationPage());
        assertEquals(View.VISIBLE, lock.findViewById(R.id.notification_permission_layout).getVisibility());
        lock.findViewById(R.id.notification_permission_btn).performClick();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(lock).getNextStartedActivity().getAction());
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, pullTheBar(lock).getAction());
    }

    @Test
    public void aDestroyedServiceNoLongerOpensTheLockScreen() {
        // Created and destroyed at once, so no receiver from it should be left to react to screen
        // off.
        Robolectric.buildService(LockService.class).create().destroy();
        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void grabbingTheBarAgainWhileItOpensAnAppOpensNone() {
        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        shadowOf(app).clearNextStartedActivities();
        View bar = lock.findViewById(R.id.lock_screen_bottom_container);
        long t = SystemClock.uptimeMillis();
        // Two grabs in a row with no looper idle between: the first a full pull from y 1000 to
        // 400, the second grabbed again and released back at 1000. After two seconds nothing has
        // been started.
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 1000}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400},
                {MotionEvent.ACTION_DOWN, 1000}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 1000}}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, step[0], 100, step[1], 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private Intent pullTheBar(LockScreenActivity lock) {
        View bar = lock.findViewById(R.id.lock_screen_bottom_container);
        // All events share one timestamp and x 100, and the drag goes from y 1000 to 400, upward
        // on screen. Returns null if no activity was started within the two seconds.
        long t = SystemClock.uptimeMillis();
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 1000}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, step[0], 100, step[1], 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return shadowOf(app).getNextStartedActivity();
    }
}

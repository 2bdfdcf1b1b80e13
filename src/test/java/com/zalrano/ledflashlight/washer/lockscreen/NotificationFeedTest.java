/*
 * Checks the lock screen's notification feed against what NotificationServiceV18 holds as active
 * notifications. grantAccess binds the listener before every test. post adds a notification with a
 * chosen when time, extra flags and a PendingIntent whose action is "open " plus the package, then
 * signals the listener. openNotificationPage builds LockScreenActivity and jumps to pager page 2.
 * rows renders every adapter item as its title, or "clear" for the item with no title view, and
 * active lists the packages still active. Comparing the two shows that taps on rows really cancel
 * or keep the underlying notifications.
 */
package com.zalrano.ledflashlight.washer.lockscreen;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sunspotmix.torch.R;
import com.zalrano.ledflashlight.washer.AppTestRunner;
import com.zalrano.ledflashlight.washer.manager.AppListManager;
import com.zalrano.ledflashlight.washer.service.NotificationServiceV18;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class NotificationFeedTest {
    /**
     * JUnit makes a new instance per test, so each test reads the application afresh through this
     * initializer.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationServiceV18 listener;

    /** The user grants notification access: the system binds the listener, the app's monitor binds it too. */
    @Before
    public void grantAccess() {
        // Built with SERVICE_INTERFACE, as the system binds a notification listener.
        listener = Robolectric.buildService(NotificationServiceV18.class,
                new Intent(NotificationListenerService.SERVICE_INTERFACE)).create().get();
        ComponentName component = new ComponentName(app, NotificationServiceV18.class);
        shadowOf(app).setComponentNameAndServiceForBindService(component, listener.onBind(new Intent(app, NotificationServiceV18.class)));
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", component.flattenToString());
        app.getContentResolver().notifyChange(Settings.Secure.getUriFor("enabled_notification_listeners"), null);
        // Gives the app time to react to the changed setting and bind before any test posts.
        idle();
    }

    @Test
    public void thePanelListsClearableNotificationsNewestFirstAndOpensDismissesAndClearsThem() {
        // The when values are posted out of order (1000, 3000, 2000), so the newest-first feed
        // reads b, c, a. The ongoing music notification never appears as a row.
        post("com.example.a", 1000, 0);
        post("com.example.b", 3000, 0);
        post("com.example.c", 2000, 0);
        post("com.example.music", 4000, Notification.FLAG_ONGOING_EVENT);
        LockScreenActivity lock = openNotificationPage();
        assertEquals("[com.example.b, com.example.c, com.example.a, clear]", rows(lock).toString());

        // Row 0 is b. Its contentIntent starts the activity with action "open com.example.b", and
        // the lock screen finishes.
        row(lock, 0).performClick();
        assertEquals("open com.example.b", shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(lock.isFinishing());
        idle();
        // Opening b already removed it from the feed, so row 0 is now c. Deleting c leaves [a,
        // clear], and active() shows b and c cancelled while music survives.
        row(lock, 0).findViewById(R.id.delete).performClick();
        idle();
        assertEquals("[com.example.a, clear]", rows(lock).toString());
        assertEquals("[com.example.a, com.example.music]", active().toString());

        // Row 1 is now the clear row. Its icon clears every clearable notification, but music
        // stays active because FLAG_ONGOING_EVENT marks it ongoing.
        row(lock, 1).findViewById(com.bravoria.call.R.id.icon).performClick();
        assertEquals("[com.example.music]", active().toString());
    }

    @Test
    public void theAppsChosenInTheFilterAreHiddenFromTheFeed() throws InterruptedException {
        // Polls up to 500 × 10 ms = 5 s until AppListManager lists this app's own package, which
        // the filter grid needs in order to offer it.
        for (int i = 0; i < 500 && !AppListManager.getInstance().getPackageNames().contains(app.getPackageName()); i++) {
            Thread.sleep(10); // the app's list of launcher apps loads on a thread of its own
        }
        // The app's own package posts at when 1000 and mail at 2000, so mail sorts first.
        post(app.getPackageName(), 1000, 0);
        post("com.example.mail", 2000, 0);
        LockScreenActivity lock = openNotificationPage();
        assertEquals("[com.example.mail, " + app.getPackageName() + ", clear]", rows(lock).toString());

        lock.findViewById(R.id.notification_filter_btn).performClick();
        idle();
        RecyclerView grid = lock.findViewById(R.id.select_panel);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Each grid cell tags item_app_select with its package name, so the cell to select is
            // found by tag, not by position.
            if (app.getPackageName().equals(grid.getChildAt(i).findViewById(R.id.item_app_select).getTag())) {
                grid.getChildAt(i).performClick();
            }
        }
        // If the selection lived only in the bound views, this rebind would wipe it and the OK tap
        // would hide nothing.
        grid.getAdapter().notifyDataSetChanged(); // scrolled away and back: the rows are bound again
        idle();
        lock.findViewById(R.id.notification_filter_ok_btn).performClick();
        idle();
        assertEquals("[com.example.mail, clear]", rows(lock).toString());
    }

    private void post(String pkg, long when, int flags) {
        Notification notification = new Notification.Builder(app).setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(pkg).setWhen(when).build();
        // OR-ing after build keeps whatever flags the builder set and adds the requested ones; 0
        // leaves them unchanged.
        notification.flags |= flags;
        // All intents share request code 0. The per-package action makes them unequal, so each
        // package gets its own PendingIntent instead of a shared one.
        notification.contentIntent = PendingIntent.getActivity(app, 0, new Intent("open " + pkg), PendingIntent.FLAG_IMMUTABLE);
        // Every notification uses id 1; distinct package names keep them apart.
        shadowOf(listener).addActiveNotification(pkg, 1, notification);
        listener.onNotificationPosted(null);
        idle();
    }

    private LockScreenActivity openNotificationPage() {
        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        ((ViewPager) lock.findViewById(R.id.lock_screen_pager)).setCurrentItem(2, false);
        idle();
        return lock;
    }

    private View row(LockScreenActivity lock, int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // this needs every feed row on screen.
        return ((RecyclerView) lock.findViewById(R.id.notification_message_list)).findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> rows(LockScreenActivity lock) {
        List<String> rows = new ArrayList<>();
        RecyclerView list = lock.findViewById(R.id.notification_message_list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView title = row(lock, i).findViewById(com.bravoria.call.R.id.title);
            // Only the clear row lacks com.bravoria.call.R.id.title; it is recorded as "clear".
            rows.add(title == null ? "clear" : title.getText().toString());
        }
        return rows;
    }

    private List<String> active() {
        List<String> packages = new ArrayList<>();
        for (StatusBarNotification sbn : listener.getActiveNotifications()) {
            packages.add(sbn.getPackageName());
        }
        return packages;
    }

    private static void idle() {
        // Three seconds of main-looper time runs posted and delayed work after each step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }
}

/*
 * Checks how screen lifecycles drive the app session. ActivityTracker counts started screens, and
 * the start and end of a session are posted both on the in-process NotificationCenter bus and as
 * broadcasts that carry the session id. Before each test the process-wide state is reset by
 * reflection, one observer is added for both names, and a receiver records each broadcast as
 * action:id; the observer is removed afterwards. The tests end a session three ways (by back, by
 * the home key and by the timeout alarm) and check that a back handled inside the screen does not
 * end a later visit.
 */
package com.tormerio.app.framework;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.tormerio.app.framework.activity.HSActivity;
import com.tormerio.app.framework.activity.HSFragmentActivity;
import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.notification.NotificationObserver;
import com.tormerio.commons.utils.DataBundle;

import net.vallara.common.session.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = HSApplicationTest.DemoApplication.class)
public class ActivityTrackerTest {
    /**
     * The bus and the broadcasts share these names, so one observer and one filter hear both.
     */
    private static final String START = "hs.app.session.SESSION_START";
    private static final String END = "hs.app.session.SESSION_END";

    /** A screen on the plain base. */
    public static class ScreenActivity extends HSActivity {
    }

    /** A screen on the support-library base. */
    public static class PagedActivity extends HSFragmentActivity {
    }

    /**
     * Names are kept in arrival order, so comparing toString expects exactly one start followed by
     * one end.
     */
    private final List<String> bus = new ArrayList<>();
    /**
     * Each broadcast is kept as action:session id; 0 would mean the id extra was missing.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private final NotificationObserver observer = new NotificationObserver() {
        @Override
        public void onReceive(String name, DataBundle bundle) {
            bus.add(name);
        }
    };

    @Before
    public void listen() throws Exception {
        // The session's state is process-wide: each test's application starts with none.
        Field instance = SessionManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // With the instance cleared and the started count set to 0 below, each test can expect its
        // first session to get id 1.
        instance.set(null, null);
        Field started = ActivityTracker.class.getDeclaredField("startedActivities");
        started.setAccessible(true);
        started.set(null, 0);
        NotificationCenter.addObserver(START, observer);
        NotificationCenter.addObserver(END, observer);
        IntentFilter filter = new IntentFilter(START);
        filter.addAction(END);
        // Robolectric builds a new application for each test, so this receiver needs no
        // unregistering.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction() + ":" + intent.getIntExtra("acb.app.session.SESSION_ID", 0));
            }
        }, filter);
    }

    @After
    public void stopListening() {
        NotificationCenter.removeObserver(observer);
    }

    private void idle() {
        // Broadcasts and posted work are delivered only when the paused main looper is idled, so
        // every check of the bus or the broadcasts comes after an idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sessionStartsWithTheFirstScreenAndEndsOnBack() {
        ActivityController<ScreenActivity> first = Robolectric.buildActivity(ScreenActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ScreenActivity.class)).setup();
        idle();
        assertTrue(ActivityTracker.isSessionStarted());
        assertEquals(1, ActivityTracker.getSessionState());
        assertTrue(ActivityTracker.hasVisibleActivity());
        assertEquals(1, SessionManager.getInstance().getSessionId());
        assertTrue(SessionManager.getInstance().isFirstSession());

        // Pressing back before stopping makes this leave an exit, so the session ends on stop
        // without waiting for the alarm.
        first.get().onBackPressed();
        first.pause().stop().destroy();
        idle();
        assertFalse(ActivityTracker.isSessionStarted());
        assertFalse(ActivityTracker.hasVisibleActivity());
        assertEquals("[" + START + ", " + END + "]", bus.toString());
        // Both broadcasts carry id 1, so the end refers to the same session that started.
        assertEquals("[" + START + ":1, " + END + ":1]", broadcasts.toString());
    }

    @Test
    public void homeKeyEndsTheSessionAtOnce() {
        ActivityController<ScreenActivity> screen = Robolectric.buildActivity(ScreenActivity.class).setup();
        // The home press arrives as the close-system-dialogs broadcast with reason homekey; after
        // it, the stop ends the session at once.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle();
        screen.pause().stop();
        idle();
        assertFalse(ActivityTracker.isSessionStarted());
        assertEquals("[" + START + ", " + END + "]", bus.toString());
    }

    @Test
    public void leavingOtherwiseEndsTheSessionWhenTheTimeoutAlarmFires() {
        ActivityController<ScreenActivity> screen = Robolectric.buildActivity(ScreenActivity.class).setup();
        // Leaving without back or home keeps the session open until the alarm fires.
        screen.pause().stop();
        idle();
        assertTrue(ActivityTracker.isSessionStarted());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm is set exactly 10 000 ms of elapsed realtime from now.
        assertEquals(10_000, alarm.getTriggerAtMs() - android.os.SystemClock.elapsedRealtime());
        // fireAlarm delivers the alarm's pending intent, and the idle after it lets the end
        // notices be posted.
        alarms.fireAlarm(alarm);
        idle();
        assertFalse(ActivityTracker.isSessionStarted());
        assertEquals("[" + START + ", " + END + "]", bus.toString());
        assertEquals("[" + START + ":1, " + END + ":1]", broadcasts.toString());
    }

    @Test
    public void backPressedBeforeAnEarlierStopDoesNotEndTheNextVisit() {
        // The support-library base is used so that the fragment back stack can take the back
        // press.
        ActivityController<PagedActivity> screen = Robolectric.buildActivity(PagedActivity.class).setup();
        screen.get().getSupportFragmentManager().beginTransaction().add(new Fragment(), "page")
                .addToBackStack(null).commit();
        screen.get().getSupportFragmentManager().executePendingTransactions();
        // Back closes the page only; leaving right after ends the session as back does.
        screen.get().onBackPressed();
        assertFalse(screen.get().isFinishing());
        // This stop ends session 1, as a back would, so the restart below opens session 2.
        screen.pause().stop();
        screen.restart().resume();
        // The next visit is left without back: the session waits for the timeout.
        screen.pause().stop();
        idle();
        assertTrue(ActivityTracker.isSessionStarted());
        // Id 2 shows that the first visit's session ended and a new one began, and that the second
        // stop left that new session open.
        assertEquals(2, SessionManager.getInstance().getSessionId());
    }
}

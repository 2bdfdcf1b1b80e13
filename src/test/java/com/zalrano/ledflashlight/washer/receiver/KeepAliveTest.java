/*
 * Checks the app's keep-alive paths. These are DaemonService's foreground notification and its
 * restart when destroyed, DaemonReceiver restarting services on broadcasts and on its alarm, and
 * LockJobService's periodic job. started drains the queue of services started since the last call.
 * Each test calls it first to discard what app startup started, then compares only what its own
 * step started. keepAlive is the set of services that a restart is expected to start.
 */
package com.zalrano.ledflashlight.washer.receiver;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.tormerio.commons.utils.Preferences;
import com.zalrano.ledflashlight.washer.AppTestRunner;
import com.zalrano.ledflashlight.washer.FlashlightActivity;
import com.zalrano.ledflashlight.washer.lockscreen.LockJobService;
import com.zalrano.ledflashlight.washer.lockscreen.LockService;
import com.zalrano.ledflashlight.washer.service.DaemonService;
import com.zalrano.ledflashlight.washer.service.DummyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Keep-alive on the real app: the daemon's foreground notification, the receiver's restarts and alarm, the job. */
@RunWith(AppTestRunner.class)
public class KeepAliveTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The services started since the last call. */
    private Set<String> started() {
        // Runs posted work first so starts made from the main looper are queued before draining.
        shadowOf(Looper.getMainLooper()).idle();
        Set<String> names = new HashSet<>();
        // getNextStartedService pops one intent per call and returns null once the queue is empty.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    private Set<String> keepAlive() {
        Set<String> names = new HashSet<>();
        names.add(DaemonService.class.getName());
        names.add(LockService.class.getName());
        names.add(LockJobService.class.getName());
        return names;
    }

    @Test
    public void theAppStartsTheDaemonWhichRunsInTheForegroundAndComesBackWhenDestroyed() {
        // The first drain here sees app startup. containsAll allows startup to start other
        // services as well.
        assertTrue(started().containsAll(keepAlive()));
        ServiceController<DaemonService> daemon = Robolectric.buildService(DaemonService.class).create().startCommand(0, 1);
        DaemonService service = daemon.get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(100, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(FlashlightActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Starting the daemon also starts DummyService.
        assertTrue(started().contains(DummyService.class.getName()));
        daemon.destroy();
        // Destroying the daemon starts DaemonService again.
        assertTrue(started().contains(DaemonService.class.getName()));
    }

    @Test
    public void aBroadcastRestartsTheServicesWhileAFeatureIsOn() {
        started();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(keepAlive(), started());

        // With both features off, the user-present broadcast starts nothing, so the restart
        // depends on at least one of these two preferences being on.
        Preferences.getDefault().putBoolean("PREFS_KEY_CALL_REMINDER_ENABLED", false);
        Preferences.getDefault().putBoolean("PREFS_LOCK_SCREEN_MODULE_ENABLED", false);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(started().isEmpty());
    }

    @Test
    public void theAlarmComesBackToTheReceiverInTenSeconds() throws Exception {
        started();
        long now = System.currentTimeMillis();
        DaemonReceiver.scheduleAlarm(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // now is taken before scheduling. The trigger must be 10 s to under 11 s later, which
        // leaves a margin for elapsed time.
        assertTrue(alarm.getTriggerAtMs() - now >= 10000 && alarm.getTriggerAtMs() - now < 11000);
        // Sending the alarm's PendingIntent delivers its broadcast, as firing the alarm would.
        alarm.operation.send();
        assertEquals(keepAlive(), started());
    }

    @Test
    public void theJobIsScheduledOnceAndRestartsTheServices() {
        started();
        LockJobService service = Robolectric.buildService(LockJobService.class).create().startCommand(0, 1).get();
        // A second start command still leaves exactly one pending job, so the job is scheduled
        // once and not again per start.
        service.onStartCommand(null, 0, 2);
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(1, scheduler.getAllPendingJobs().size());
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        assertTrue(job.isPeriodic());
        assertEquals(LockJobService.class.getName(), job.getService().getClassName());

        service.onStartJob(null);
        Set<String> expected = keepAlive();
        // The job restarts the other two services but not itself.
        expected.remove(LockJobService.class.getName());
        assertEquals(expected, started());
    }
}

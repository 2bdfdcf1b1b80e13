/*
 * Keeps the daemon and lock services alive through JobScheduler. Each start command schedules one
 * periodic job under a fixed id, unless a job with that id is already pending. Each run of that
 * job starts DaemonService and LockService again while either setting allows it. The job is not
 * persisted, so it does not survive a reboot, and all of its work finishes inside onStartJob.
 */
package com.zalrano.ledflashlight.washer.lockscreen;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zalrano.ledflashlight.washer.service.DaemonService;
import com.zalrano.ledflashlight.washer.util.WasherSettings;

/**
 * Keeps the lock screen and the daemon running from API 21 on: started, it schedules a periodic job that
 * starts LockService and DaemonService again while the call reminder or the lock screen is on (the alarm
 * of DaemonReceiver does this below API 21).
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LockJobService extends JobService {
    private static final int JOB_ID = 291;
    /**
     * Fifteen minutes in milliseconds, 900,000.
     */
    private static final long PERIOD_MS = 15 * 60 * 1000L;

    /** Schedules the periodic job, once. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Checking the pending list first keeps repeated start commands from replacing the
        // scheduled job and restarting its period.
        if (scheduler != null && !isScheduled(scheduler)) {
            scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(this, LockJobService.class))
                    .setPeriodic(PERIOD_MS)
                    .setPersisted(false)
                    .build());
        }
        // The service itself is not recreated if killed; the scheduled job does the restarting.
        return START_NOT_STICKY;
    }

    /** Whether the job is pending (getPendingJob needs API 24; this runs from 21). */
    private static boolean isScheduled(JobScheduler scheduler) {
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getId() == JOB_ID) {
                return true;
            }
        }
        return false;
    }

    /** Starts the services again; the work is done at once. */
    @Override
    public boolean onStartJob(JobParameters params) {
        // With both settings off, the job still runs on schedule but starts nothing.
        if (WasherSettings.isCallReminderEnabled() || WasherSettings.isLockScreenModuleEnabled()) {
            startService(new Intent(this, DaemonService.class));
            startService(new Intent(this, LockService.class));
        }
        // False tells the scheduler the work is already finished, so no jobFinished call follows.
        return false;
    }

    /** Nothing runs past onStartJob. */
    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}

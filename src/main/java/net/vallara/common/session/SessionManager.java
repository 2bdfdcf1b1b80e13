/*
 * Process-wide session tracker. Activity start and stop calls adjust a counter: the first start
 * from zero opens a session, and the last stop closes it either at once on a home or back key or
 * after a configurable timeout through an alarm. Opening a session bumps a persisted session count
 * used as the id, and closing it adds the elapsed wall-clock time to a persisted total. Start and
 * end are announced through package-scoped broadcasts, a main-thread notification bus and
 * content-change notices on SessionClient's URIs. A start announcement can be held back while
 * notifying is off and sent when it is switched back on.
 */
package net.vallara.common.session;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.utils.Logger;
import com.tormerio.commons.utils.Preferences;

import net.vallara.common.analytics.AnalyticsTracker;
import net.vallara.common.config.ConfigStore;
import net.vallara.common.utils.AppContextHolder;
import net.vallara.common.utils.AppVersionUtils;
import net.vallara.common.utils.VersionInfo;

/**
 * Tracks app sessions by counting started activities. Counters and times are persisted in
 * Preferences, so they survive process restarts.
 */
public class SessionManager {

    /**
     * Lazily created by getInstance under the class lock.
     */
    private static SessionManager instance;

    /**
     * Restores the persisted first start time, last end time and total usage so they carry across
     * process restarts; the session count is instead read at each session start.
     */
    private SessionManager(Context context) {
        this.context = context;

        firstSessionStartTime = Preferences.getDefault().getLong("acb.app.session.first_session_start_time", 0L);
        lastSessionEndTime = Preferences.getDefault().getLong("acb.app.session.last_session_end_time", 0L);
        totalUsageSeconds = Preferences.getDefault().getFloat("acb.app.session.total_usage_seconds", 0f);

        pressTracker = new HomeKeyWatcher(context);

        // The alarm delivers a broadcast restricted to this package. The same PendingIntent is
        // used both to set and to cancel it, so a cancel matches whatever is pending.
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent endIntent = new Intent("acb.app.session.PENDING_SESSION_END");
        endIntent.setPackage(context.getPackageName());
        this.endIntent = PendingIntent.getBroadcast(context, 0, endIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    private Context context;
    private HomeKeyWatcher pressTracker;
    /**
     * Number of started minus stopped activities; 0 means no activity is started. It is clamped so
     * it never drops below 0.
     */
    private int activityCounter;

    /**
     * Guards against a double start or end: startSession2 returns while it is true, and
     * endSession2 returns while it is false.
     */
    private boolean sessionActive = false;
    /**
     * Copy of the persisted session count, so the first session ever is 1. It keeps its value
     * after the session ends.
     */
    private int sessionId;
    /**
     * Wall-clock start time that saveSessionInfo2 uses to measure the session.
     */
    private long sessionStartMillis;
    private float totalUsageSeconds;
    private long firstSessionStartTime;
    private long lastSessionEndTime;

    private boolean versionInfoSaved;

    /**
     * Also serves as the lock object for the notification blocks in start, end and
     * setNotifyEnabled.
     */
    private Boolean notifyEnabled = true;
    /**
     * Non-null only while a start announcement is withheld because notifying is off.
     */
    private Object pendingNotify = null;

    private AlarmManager alarmManager;
    private PendingIntent endIntent;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs on every activity start, but only the step up from 0 started activities opens a
     * session.
     */
    public synchronized void onActivityStart2(Activity activity) {
        Logger.debug("CommonSessionMgr", "onActivityStart(), start, activity = " + activity + ", thread id = " + Thread.currentThread().getId());
        // Cancelling a pending end alarm first keeps a session alive when the app returns within
        // the timeout. For example, if the last stop schedules the end 10 s ahead and a start
        // comes 4 s later, the alarm is cancelled and startSession2 still sees sessionActive true,
        // so the id stays the same.
        alarmManager.cancel(endIntent);
        if (activityCounter == 0) {
            pressTracker.onAppForeground(); // new round of session begins

            Logger.debug("CommonSessionMgr", "onActivityStart(), application goes to front, current time: " + SystemClock.elapsedRealtime() + ", thread id = " + Thread.currentThread().getId());
            startSession2();
        }
        ++activityCounter;
        Logger.debug("CommonSessionMgr", "onActivityStart(), end(), activityCounter = " + activityCounter + ", thread id = " + Thread.currentThread().getId());
    }

    /**
     * Each stop takes one from the counter, and the session is closed only when the counter
     * reaches 0.
     */
    public synchronized void onActivityStop2(Activity activity, boolean isBackPressed) {
        Logger.debug("CommonSessionMgr", "onActivityStop(), start, activity counter = " + activityCounter + ", thread id = " + Thread.currentThread().getId());
        --activityCounter;

        if (activityCounter < 0) {
            activityCounter = 0;
            Logger.error("CommonSessionMgr", "ERROR: activity count < 0 !!!");
        }
        if (activityCounter == 0) {
            pressTracker.onAppBackground();
            // A home or back key press ends the session at once; any other way of leaving defers
            // the end.
            boolean kill = pressTracker.isHomeKeyPressed() || isBackPressed;
            if (kill) {// end now
                endSession2();
            } else { // end the session later through the pending alarm
                // Timeout in seconds from remote config, default 10, so by default the alarm fires
                // 10000 ms after the last stop.
                int timeoutSeconds = ConfigStore.getInt(10, new String[]{"System", "SessionEndConfig", "Timeout"});
                int timeoutMillis = timeoutSeconds *
                        1000;
                try {
                    // ELAPSED_REALTIME_WAKEUP counts time since boot, including deep sleep, and
                    // wakes the device. If set throws, the exception is dropped and this stop
                    // schedules no end.
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + timeoutMillis, endIntent);
                } catch (Exception e) {
                    // ignored
                }
            }
        }
        Logger.debug("CommonSessionMgr", "onActivityStop(), end, activityCounter = " + activityCounter + ", isHomeKeyPressed = " + pressTracker.isHomeKeyPressed() + ", isBackPressed = " + isBackPressed + ", thread id = " + Thread.currentThread().getId());
    }

    /** Posted, so that the bus tells its observers after the starting activity's onStart, as the broadcast does. */
    private void postToBus(final String name) {
        mainHandler.post(() -> NotificationCenter.sendNotification(name));
    }

    private void startSession2() {
        // A repeat call while active, as when the end alarm was cancelled in time, keeps the
        // current session.
        if (sessionActive) {
            Logger.warn("CommonSessionMgr", "startSession(), duplicated session START!, thread id = " + Thread.currentThread().getId());
            return;
        }

        sessionActive = true;
        Logger.debug("CommonSessionMgr", "startSession(), start, thread id = " + Thread.currentThread().getId());

        // The counter and start time are updated before anyone is told, so the announcements carry
        // the new id.
        loadSessionInfo2();

        if (!AppContextHolder.isAnalyticsDisabled()) {
            AnalyticsTracker.onSessionStart();
        }

        // With notifying on, the start is announced through a package-scoped broadcast carrying
        // the id, a bus notification, and a diverse-session broadcast unless config says the app
        // manages that itself. A content change on the start URI with the id appended is also
        // sent. With notifying off, only pendingNotify is set.
        synchronized (notifyEnabled) {
            if (notifyEnabled) {
                Logger.debug("CommonSessionMgr", "startSession(), notify session start, action: hs.app.session.SESSION_START");

                // intent start
                Intent intent = new Intent("hs.app.session.SESSION_START");
                intent.setPackage(context.getPackageName());
                intent.putExtra("acb.app.session.SESSION_ID", sessionId);
                // FLAG_RECEIVER_FOREGROUND exists from API 16 and lets receivers run at foreground
                // priority.
                if (Build.VERSION.SDK_INT >= 16) {
                    intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
                }
                context.sendBroadcast(intent);
                postToBus("hs.app.session.SESSION_START");

                if (!ConfigStore.getBoolean(false, new String[]{"libCommons", "DiverseSession", "AppManageDiverseSession"})) {
                    intent = new Intent("acb.diverse.session.SESSION_START");
                    intent.setPackage(context.getPackageName());
                    if (Build.VERSION.SDK_INT >= 16) {
                        intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
                    }
                    context.sendBroadcast(intent);
                }

                // provider notify
                context.getContentResolver().notifyChange(
                        SessionClient.getStartUri(context).buildUpon()
                                .appendEncodedPath(String.valueOf(sessionId)).build(), null);
                pendingNotify = null;
            } else {
                // Marks the withheld start so that setNotifyEnabled(true) can send it later.
                pendingNotify = new Object();
            }
        }


        Logger.debug("CommonSessionMgr", "startSession(), stop, thread id = " + Thread.currentThread().getId());
    }

    private void loadSessionInfo2() {
        sessionStartMillis = System.currentTimeMillis();
        // The id is the stored count plus one and is written back at once; on a fresh install the
        // count is 0, so the first id is 1.
        sessionId = Preferences.getDefault().getInt("acb.app.session.total_session_count", 0);
        ++sessionId;
        Preferences.getDefault().putInt("acb.app.session.total_session_count", sessionId);

        Logger.debug("CommonSessionMgr", "loadSessionInfo(), session id = " + sessionId);

        // firstSessionStartTime
        if (firstSessionStartTime <= 0) {
            // Only the first session ever sets this, since the stored value stays positive
            // afterwards.
            firstSessionStartTime = sessionStartMillis;
            Preferences.getDefault().putLong("acb.app.session.first_session_start_time", firstSessionStartTime);
        }
    }

    private void saveSessionInfo2() {
        long now = System.currentTimeMillis();
        // Duration uses wall-clock time. For example, a start at 1000 ms and an end at 91500 ms
        // add 90.5 s to the total.
        float durationSeconds = (now - sessionStartMillis) / 1000f;
        totalUsageSeconds += durationSeconds;
        Preferences.getDefault().putFloat("acb.app.session.total_usage_seconds", totalUsageSeconds);

        lastSessionEndTime = now;
        Preferences.getDefault().putLong("acb.app.session.last_session_end_time", now);

        Logger.debug("CommonSessionMgr", "saveSessionInfo(), totalUsageMillis: " + totalUsageSeconds + ", sessionDuration:" + durationSeconds);

        // Written at most once per instance, at the first session end. Until then the stored info
        // comes from an earlier process run, which isVersionUpgraded and isBuildChanged compare
        // against; afterwards they see the current version.
        if (! versionInfoSaved) {
            VersionInfo versionInfo = new VersionInfo();
            versionInfo.versionCode = AppVersionUtils.getVersionCode();
            versionInfo.versionName = AppVersionUtils.getVersionName();
            versionInfo.versionBuild = AppVersionUtils.getVersionBuild();
            Preferences.getDefault().putString("acb.app.session.LAST_VERSION_INFO", versionInfo.toString());
            versionInfoSaved = true;
        }
    }

    /**
     * Only a switch from off to on with a withheld start sends that start, using the current id.
     * The content change on the start URI is not sent here.
     */
    public void setNotifyEnabled(boolean notifyEnabled) {
        synchronized (this.notifyEnabled) {
            if (! this.notifyEnabled && notifyEnabled && pendingNotify != null) {
                Logger.debug("CommonSessionMgr", "notify session start, action: hs.app.session.SESSION_START");

                // intent start
                Intent intent = new Intent("hs.app.session.SESSION_START");
                intent.setPackage(context.getPackageName());
                if (Build.VERSION.SDK_INT >= 16) {
                    intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
                }
                intent.putExtra("acb.app.session.SESSION_ID", sessionId);
                context.sendBroadcast(intent);
                postToBus("hs.app.session.SESSION_START");

                if (!ConfigStore.getBoolean(false, new String[]{"libCommons", "DiverseSession", "AppManageDiverseSession"})) {
                    intent = new Intent("acb.diverse.session.SESSION_START");
                    intent.setPackage(context.getPackageName());
                    if (Build.VERSION.SDK_INT >= 16) {
                        intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
                    }
                    context.sendBroadcast(intent);
                }
                pendingNotify = null;
            }
            // The flag is stored even when nothing was pending, so later starts and ends follow it
            // directly.
            this.notifyEnabled = notifyEnabled;
        }
    }

    /**
     * @return whether the session is active
     */
    public boolean isSessionActive() {
        return sessionActive;
    }

    /**
     * The single instance is built with the context from AppContextHolder.
     */
    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager(AppContextHolder.getContext());
        }
        return instance;
    }

    /**
     * Resets the counter so that the next activity start opens a new session.
     */
    public synchronized void forceEndSession2() {
        Logger.debug("CommonSessionMgr", "forceEndSession()");
        activityCounter = 0;
        // Setting the flag makes endSession2 proceed even when no session was active.
        sessionActive = true;
        endSession2();
    }

    /**
     * Called on a home or back key, from forceEndSession2, and as a public entry point; a call
     * while inactive only logs a warning.
     */
    public synchronized void endSession2() {
        if (! sessionActive) {
            Logger.warn("CommonSessionMgr", "endSession(), duplicated session END!");
            return;
        }

        Logger.debug("CommonSessionMgr", "endSession(), start, thread id = " + Thread.currentThread().getId());

        // Usage is saved before the flag is cleared, while sessionStartMillis still belongs to
        // this session.
        saveSessionInfo2();

        if (!AppContextHolder.isAnalyticsDisabled())
            AnalyticsTracker.onSessionEnd();

        sessionActive = false;

        synchronized (notifyEnabled) {
            if (notifyEnabled) {
                Logger.debug("CommonSessionMgr", "endSession(), notify session end, event: hs.app.session.SESSION_END");
                // intent end
                Intent intent = new Intent("hs.app.session.SESSION_END");
                intent.setPackage(context.getPackageName());
                intent.putExtra("acb.app.session.SESSION_ID", sessionId);
                if (Build.VERSION.SDK_INT >= 16) {
                    intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
                }
                context.sendBroadcast(intent);
                postToBus("hs.app.session.SESSION_END");

                if (!ConfigStore.getBoolean(false, new String[]{"libCommons", "DiverseSession", "AppManageDiverseSession"})) {
                    intent = new Intent("acb.diverse.session.SESSION_END");
                    intent.setPackage(context.getPackageName());
                    if (Build.VERSION.SDK_INT >= 16) {
                        intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
                    }
                    context.sendBroadcast(intent);
                }

                // provider notify
                context.getContentResolver().notifyChange(
                        SessionClient.getEndUri(context).buildUpon()
                                .appendEncodedPath(String.valueOf(sessionId)).build(), null);
            }
            // Cleared whether or not notifying is on, so a start withheld during this session is
            // never sent after it ends.
            pendingNotify = null;
        }

        // Cancels the timeout alarm in case the end came another way, such as a forced end, so it
        // does not fire afterwards.
        alarmManager.cancel(endIntent);

        Logger.debug("CommonSessionMgr", "endSession(), stop, thread id = " + Thread.currentThread().getId());
    }

    /**
     * @return the first session start time in millis
     */
    public long getFirstSessionStartTime() {
        return firstSessionStartTime;
    }

    /**
     * @return the last session end time in millis
     */
    public long getLastSessionEndTime() {
        return lastSessionEndTime;
    }

    /**
     * @return total usage seconds of the app in history
     */
    public float getTotalUsageSeconds() {
        return totalUsageSeconds;
    }

    /**
     * @return current session id
     * 第i次开启, i从1开始显示, 即第一次开启用数字1表示.
     */
    public int getSessionId() {
        return sessionId;
    }

    /**
     * @return if the current session is the first one.
     */
    public boolean isFirstSession() {
        // True only while the session is active and its id is 1.
        return isSessionActive() &&
                1 == sessionId;
    }

    /**
     * @return if the current session is the first one after app upgrade.
     */
    public boolean isVersionUpgraded() {
        boolean ret = false;
        if (isSessionActive()) {
            VersionInfo lastVersionInfo = VersionInfo.fromString(Preferences.getDefault()
                    .getString("acb.app.session.LAST_VERSION_INFO", null));
            // No stored info, meaning fromString returns null, gives false. Only a higher current
            // version code counts; a lower one does not.
            if (lastVersionInfo != null &&
                    AppVersionUtils.getVersionCode() > lastVersionInfo.versionCode) // version upgraded
                ret = true;
        }
        return ret;
    }

    /**
     * @return if the current session is the first one after app version +build changed.
     */
    public boolean isBuildChanged() {
        boolean ret = false;
        if (isSessionActive()) {
            VersionInfo lastVersionInfo = VersionInfo.fromString(Preferences.getDefault()
                    .getString("acb.app.session.LAST_VERSION_INFO", null));
            // Any difference in the build string counts, so unlike isVersionUpgraded a downgrade
            // also returns true.
            if (lastVersionInfo != null &&
                    !AppVersionUtils.getVersionBuild().equals(lastVersionInfo.versionBuild)) // build changed
                ret = true;
        }
        return ret;
    }
}

/*
 * Runs the charging report as a lazily created singleton that must get a ChargingReportConfig
 * through init before its listeners can register. While ChargingModule reports the feature
 * enabled, it attaches a battery listener, power and screen broadcast receivers, an unlock
 * receiver and config observers; disabling detaches them. Battery state changes and plug events
 * open a ChargingSession and set chargeState, which the power and screen receivers read to build a
 * ChargingReport. Those receivers apply the config's gaps, thresholds, install window, scene flags
 * and lock state to launch a plug, unplug or charging report screen, show a push or bar
 * notification, or do nothing, logging through the listener.
 */
package com.tormerio.chargingreport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.chargingreport.notification.ChargingReportNotificationManager;
import com.tormerio.chargingreport.utils.ChargingReportLauncher;
import com.tormerio.chargingreport.utils.ChargingReportPrefs;
import com.tormerio.chargingreport.utils.DeviceUtils;
import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.notification.NotificationObserver;
import com.tormerio.commons.utils.DataBundle;
import com.tormerio.commons.utils.Logger;
import com.tormerio.libcharging.BatteryMonitor;
import com.tormerio.libcharging.ChargingModule;

import net.vallara.common.config.ConfigStore;

public class ChargingReportManager {

    /**
     * Guards registerListeners and unregisterListeners so each does its work only once per switch.
     */
    private boolean listenersRegistered;
    /**
     * Set once by init; most methods read it without a null check, so they must not run before
     * init.
     */
    private ChargingReportConfig config;
    private ChargingReportListener listener;
    private final ChargingSession session = new ChargingSession();

    /**
     * Moves from -1 or 0 to 1 only in onCharging, from -1 to 0 in onDischarging, and back to 0
     * only on power disconnect; a battery state of discharging while it is 1 does not end the
     * session.
     */
    private int chargeState = -1;       // 1 : on charging ; 0 : on discharging ; -1 : unknown
    /**
     * Becomes 1 at most once per session in markFullCharge, so fullChargeTime keeps the first full
     * time; reset to 0 on unplug.
     */
    private int fullChargeState = -1;   // 1 : charge full ; other : no need

    /**
     * Only state and level changes are acted on; the temperature and charging-time callbacks are
     * empty.
     */
    private BatteryMonitor.BatteryListener chargeListener = new BatteryMonitor.BatteryListener() {
        @Override
        public void onStateChanged(BatteryMonitor.ChargingState originalState, BatteryMonitor.ChargingState newState) {
            onChargingStateChanged(newState);
        }

        @Override
        public void onLevelChanged(int originalLevel, int newLevel) {
            // Level changes only refresh the resident bar notification; the session's start level
            // is not touched.
            updateBarNotification();
        }

        @Override
        public void onTemperatureChanged(float originalTemperature, float newTemperature) {}

        @Override
        public void onChargingTimeChanged(int minute) {}
    };

    /**
     * Shows the plug and unplug reports when the power cable is connected or disconnected.
     */
    private BroadcastReceiver powerReceiver = new BroadcastReceiver() {
        // Starts at 0, so on the first plug after the receiver is created the interval equals the
        // current epoch time, which passes any gap check.
        private long lastUnplugTime = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case Intent.ACTION_POWER_CONNECTED:
                    Logger.debug("ChargingReportManager", "power connected");

                    // onCharging runs before updateBarNotification so chargeState is already 1 and
                    // the bar can show on the same plug event.
                    onCharging();

                    ChargingReportNotificationManager.getInstance().cancelPushNotification();
                    updateBarNotification();

                    boolean isLocked = DeviceUtils.isKeyguardLockedCompat(HSApplication.getAppContext(), false);
                    if (isLocked) {
                        logEvent("PlugPower_LockStatus", true, "LockStatus", "Locked");
                    } else {
                        logEvent("PlugPower_LockStatus", true, "LockStatus", "Unlocked");
                    }

                    // Example with the default 60-second gap: replugging 40 s after an unplug
                    // gives 40,000 < 60,000, so no plug report is launched and the guide opens
                    // only if the screen is unlocked.
                    long interval = System.currentTimeMillis() - lastUnplugTime;
                    logUntilLastUnplugInterval(interval);

                    if (interval < config.plugUntilLastUnplugMillis) {
                        Logger.debug("ChargingReportManager", "won't show, too frequent unplug: need " + config.plugUntilLastUnplugMillis + " current is " + (System.currentTimeMillis() - lastUnplugTime));
                        if (!DeviceUtils.isKeyguardLockedCompat(HSApplication.getAppContext(), false)) {
                            showGuide();
                        }
                    } else {
                        // Checks run in order: install window, then extra condition, then the lock
                        // state picks the locked or unlocked plug scene, so at most one plug
                        // screen is launched or scheduled.
                        if (System.currentTimeMillis() <= config.installTime) {
                            Logger.debug("ChargingReportManager", "won't show, just installed");
                        } else if (config.isExtraConditionMet()) {
                            // Nothing is shown on plug while the extra condition holds.
                        } else if (DeviceUtils.isKeyguardLockedCompat(HSApplication.getAppContext(), false)) {
                            if (config.isPlugLockedSceneEnabled()) {
                                // The launch and its logs run later through UnlockTaskRunner with
                                // config.plugUnlockDelayMillis; the lock state is read again here
                                // rather than reusing isLocked.
                                UnlockTaskRunner.schedulePendingTask(new Runnable() {
                                    @Override
                                    public void run() {
                                        ChargingReportLauncher.launchPlugActivity("Plug_Locked");
                                        logEvent("ChargeReport_Shown", true, "Type", "Plug_Locked");
                                        logEvent("ChargeReport_Plug_Locked_Shown", true, new String[0]);
                                    }
                                }, config.plugUnlockDelayMillis);

                                Logger.debug("ChargingReportManager", "will show up after user present");
                            }
                        } else {
                            if (config.isPlugUnlockedSceneEnabled()) {
                                ChargingReportLauncher.launchPlugActivity("Plug_Unlocked");
                                logEvent("ChargeReport_Shown", true, "Type", "Plug_Unlocked");
                                logEvent("ChargeReport_Plug_Unlocked_Shown", true, new String[0]);
                            }
                        }
                    }
                    break;
                case Intent.ACTION_POWER_DISCONNECTED:
                    Logger.debug("ChargingReportManager", "power disconnected");

                    boolean isKeyGuard = DeviceUtils.isKeyguardLockedCompat(HSApplication.getAppContext(), false);
                    if (isKeyGuard) {
                        logEvent("UnplugPower_LockStatus", true, "LockStatus", "Locked");
                    } else {
                        logEvent("UnplugPower_LockStatus", true, "LockStatus", "Unlocked");
                    }

                    // Recorded before the early returns below, so even a too-short charge counts
                    // as the last unplug for the next plug's gap check.
                    lastUnplugTime = System.currentTimeMillis();
                    ChargingReportNotificationManager.getInstance().cancelResidentNotification();

                    // Built before the session is reset at the end; its values are passed as
                    // primitives, so that reset does not alter the report captured by the deferred
                    // task.
                    final ChargingReport report = session.createReport(System.currentTimeMillis(), BatteryMonitor.getInstance().getLevel());
                    long chargingDuration = report.getChargingDuration();
                    // Example: a 7-minute charge is 420,000 ms, under 600,000, so it is logged as
                    // 5~10min.
                    if (chargingDuration < 60 * 1000) {
                        logEvent("UnplugPower_ChargedTime", false, "Interval", "<1min");
                    } else if (chargingDuration < 5 * 60 * 1000) {
                        logEvent("UnplugPower_ChargedTime", false, "Interval", "1~5min");
                    } else if (chargingDuration < 10 * 60 * 1000) {
                        logEvent("UnplugPower_ChargedTime", false, "Interval", "5~10min");
                    } else if (chargingDuration < 20 * 60 * 1000) {
                        logEvent("UnplugPower_ChargedTime", false, "Interval", "10~20min");
                    } else if (chargingDuration < 30 * 60 * 1000) {
                        logEvent("UnplugPower_ChargedTime", false, "Interval", "20~30min");
                    } else {
                        logEvent("UnplugPower_ChargedTime", false, "Interval", ">30min");
                    }

                    // With the default of 900 seconds, a charge under 900,000 ms ends here with no
                    // report; the session and both states are still reset so the next plug starts
                    // fresh.
                    if (report.getChargingDuration() < config.unplugMinChargeMillis) {
                        Logger.debug("ChargingReportManager", "charging duration too short, no need to show: need " + config.unplugMinChargeMillis + " current is " + report.getChargingDuration());
                        session.reset();
                        chargeState = 0;
                        fullChargeState = 0;
                        return;
                    }

                    // The locked-unplug push notification is shown before the install-window
                    // check, so it can appear inside that window while the unplug activity cannot.
                    if (DeviceUtils.isKeyguardLockedCompat(HSApplication.getAppContext(), false)) {
                        if (config.isUnplugLockedSceneEnabled()) {
                            showReportNotification(report);
                        }
                    }

                    if (System.currentTimeMillis() <= config.installTime) {
                        Logger.debug("ChargingReportManager", "won't show, just installed");
                        session.reset();
                        chargeState = 0;
                        fullChargeState = 0;
                        return;
                    }

                    if (DeviceUtils.isKeyguardLockedCompat(HSApplication.getAppContext(), false)) {
                        if (config.isUnplugLockedSceneEnabled()) {
                            Logger.debug("ChargingReportManager", "unplug to show, has system lock");
                            UnlockTaskRunner.schedulePendingTask(new Runnable() {
                                @Override
                                public void run() {
                                    // The push shown above is cancelled just before the unplug
                                    // activity launches.
                                    ChargingReportNotificationManager.getInstance().cancelPushNotification();
                                    ChargingReportLauncher.launchUnplugActivity(report, "Unplug_Locked");
                                    logEvent("ChargeReport_Shown", true, "Type", "Unplug_Locked");
                                    logEvent("ChargeReport_Unplug_Locked_Shown", true, new String[0]);
                                }
                            }, config.unplugUnlockDelayMillis);
                        }
                    } else {
                        if (config.isUnplugUnlockedSceneEnabled()) {
                            Logger.debug("ChargingReportManager", "unplug to show, no system lock");
                            ChargingReportLauncher.launchUnplugActivity(report, "Unplug_Unlocked");
                            logEvent("ChargeReport_Shown", true, "Type", "Unplug_Unlocked");
                            logEvent("ChargeReport_Unplug_Unlocked_Shown", true, new String[0]);
                        }
                    }

                    // Every path out of this case resets the session and sets both states to 0,
                    // including the two early returns above.
                    session.reset();
                    chargeState = 0;
                    fullChargeState = 0;
                    break;
            }
        }
    };

    /**
     * Buckets the gap since the last unplug in one-minute steps up to 5 minutes, then five-minute
     * steps up to 20; for example 12 minutes is 720,000 ms, under 900,000, so it is logged as
     * 10~15min.
     */
    private void logUntilLastUnplugInterval(long interval) {
        if (interval < 1 * 60 * 1000) {
            logEvent("PlugPower_UntilLastUnplug_Interval", false, "Interval", "<1min");
        } else if (interval < 2 * 60 * 1000) {
            logEvent("PlugPower_UntilLastUnplug_Interval", false, "Interval", "1~2min");
        } else if (interval < 3 * 60 * 1000) {
            logEvent("PlugPower_UntilLastUnplug_Interval", false, "Interval", "2~3min");
        } else if (interval < 4 * 60 * 1000) {
            logEvent("PlugPower_UntilLastUnplug_Interval", false, "Interval", "3~4min");
        } else if (interval < 5 * 60 * 1000) {
            logEvent("PlugPower_UntilLastUnplug_Interval", false, "Interval", "4~5min");
        } else if (interval < 10 * 60 * 1000) {
            logEvent("PlugPower_UntilLastUnplug_Interval", false, "Interval", "5~10min");
        } else if (interval < 15 * 60 * 1000) {
            logEvent("PlugPower_UntilLastUnplug_Interval", false, "Interval", "10~15min");
        } else if (interval < 20 * 60 * 1000) {
            logEvent("PlugPower_UntilLastUnplug_Interval", false, "Interval", "15~20min");
        } else {
            logEvent("PlugPower_UntilLastUnplug_Interval", false, "Interval", ">20min");
        }

    }

    /**
     * Handles screen-on, user-present and the charging-screen-destroy action; a report exists only
     * while chargeState is 1, and shouldShowReport rejects a null report, so nothing launches when
     * not charging.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Logger.debug("ChargingReportManager", "receive screen broadcast : " + intent.getAction());

            // Read once up front, so both branches below use the same value even if the condition
            // changes during this call.
            final boolean isExtraConditionMet = config.isExtraConditionMet();
            final ChargingReport report;
            if (chargeState == 1) {
                report = session.createReport(System.currentTimeMillis(), BatteryMonitor.getInstance().getLevel());
            } else {
                report = null;
            }

            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                updateBarNotification();

                if (DeviceUtils.isKeyguardLockedCompat(HSApplication.getAppContext(), false)) {
                    logEvent("Charging_LightenScreen", true, "LockStatus", "Locked");
                } else {
                    logEvent("Charging_LightenScreen", true, "LockStatus", "Unlocked");
                }
            }

            // The charging scene flag is checked first, so with the scene disabled the interval
            // and duration checks are skipped.
            if (!config.isChargingSceneEnabled()) {
                Logger.debug("ChargingReportManager", "scene charging not enabled");
            } else if (shouldShowReport(report)) {
                // With the extra condition met, only ACTION_CHARGING_SCREEN_ON_DESTROY can launch
                // the report; other actions stop here.
                if (isExtraConditionMet) {
                    Logger.debug("ChargingReportManager", "charging screen enabled");
                    if ("ACTION_CHARGING_SCREEN_ON_DESTROY".equals(intent.getAction())) {
                        if (!DeviceUtils.isKeyguardLocked() && DeviceUtils.isScreenOn2()) {
                            Logger.debug("ChargingReportManager", "isChargingScreenOpened true !KeyGuard + ScreenOn");
                            ChargingReportLauncher.launchChargingReportActivity(report);

                        } else {
                            Logger.debug("ChargingReportManager", "isChargingScreenOpened true KeyGuard or !ScreenOn");
                            // A one-shot receiver waits instead: ACTION_USER_PRESENT with the
                            // screen on launches the report and unregisters it,
                            // ACTION_CHARGING_SCREEN_ON_CREATE unregisters it without launching,
                            // and a user-present with the screen off leaves it registered.
                            IntentFilter filter = new IntentFilter();
                            filter.addAction(Intent.ACTION_USER_PRESENT);
                            filter.addAction("ACTION_CHARGING_SCREEN_ON_CREATE");
                            BroadcastReceiver receiver = new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context context, Intent intent) {
                                    if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                                        if (DeviceUtils.isScreenOn2()) {
                                            ChargingReportLauncher.launchChargingReportActivity(report);
                                            try {
                                                HSApplication.getAppContext().unregisterReceiver(this);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } else if ("ACTION_CHARGING_SCREEN_ON_CREATE".equals(intent.getAction())) {
                                        try {
                                            HSApplication.getAppContext().unregisterReceiver(this);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            };
                            HSApplication.getAppContext().registerReceiver(receiver, filter);
                        }
                    }
                } else {
                    // Without the extra condition only ACTION_SCREEN_ON launches; unlocked
                    // launches at once, locked hands the launch to UnlockTaskRunner with
                    // Integer.MAX_VALUE as the delay argument.
                    if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                        if (!DeviceUtils.isKeyguardLockedCompat(HSApplication.getAppContext(), false)) {
                            Logger.debug("ChargingReportManager", "screen on to show, no system lock");
                            logEvent("ChargeReport_Shown", true, "Type", "Charging");
                            logEvent("ChargeReport_Charging_Shown", true, "From", "AutoShown");
                            ChargingReportLauncher.launchChargingReportActivity(report);
                        } else {
                            Logger.debug("ChargingReportManager", "screen on to show, has system lock");
                            UnlockTaskRunner.schedulePendingTask(new Runnable() {
                                @Override
                                public void run() {
                                    logEvent("ChargeReport_Shown", true, "Type", "Charging");
                                    logEvent("ChargeReport_Charging_Shown", true, "From", "AutoShown");
                                    ChargingReportLauncher.launchChargingReportActivity(report);
                                }
                            }, Integer.MAX_VALUE);
                        }
                    }

                }
            } else {
                Logger.debug("ChargingReportManager", "no need to show charging report");
            }
        }
    };

    /**
     * A full state first calls onCharging, so a session is opened even when full is the first
     * state seen, and then records the full time.
     */
    private void onChargingStateChanged(BatteryMonitor.ChargingState state) {
        Logger.debug("ChargingReportManager", "on charging state changed : " + state);

        switch (state) {
            case STATE_CHARGING_TRICKLE:
            case STATE_CHARGING_CONTINUOUS:
            case STATE_CHARGING_SPEED:
                onCharging();
                break;
            case STATE_CHARGING_FULL:
                onCharging();
                markFullCharge();
                break;
            case STATE_DISCHARGING:
                onDischarging();
                break;
        }
    }

    /**
     * All four must hold: a non-null report, now after installTime, at least intervalMillis since
     * ChargingReportPrefs.getLastShownTime, and a charging duration of at least
     * timeThresholdMillis. Example with defaults: 10 minutes of charging is 600,000 ms, under
     * 900,000, so it returns false.
     */
    private boolean shouldShowReport(ChargingReport report) {
        final boolean isAfterInstall = System.currentTimeMillis() > config.installTime;
        final boolean isAfterOpenInterval = System.currentTimeMillis() - ChargingReportPrefs.getLastShownTime() >= config.intervalMillis;
        final boolean isAfterDisplayDelay = report != null && report.getChargingDuration() >= config.timeThresholdMillis;

        Logger.debug("ChargingReportManager", "needToShowChargingReport " + report + "\n" +
                "install == " + isAfterInstall + "  " +
                "interval == " + isAfterOpenInterval + "  " +
                "durtion == " + isAfterDisplayDelay + "  " +
                "delay == " + config.timeThresholdMillis);
        return !(report == null
                || !isAfterInstall
                || !isAfterOpenInterval
                || !isAfterDisplayDelay);
    }

    public static ChargingReportManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The holder class is initialized on the first getInstance call, so the JVM creates the
     * singleton lazily and once.
     */
    private static class InstanceHolder {
        private static final ChargingReportManager instance = new ChargingReportManager();
    }

    /**
     * With push disabled, any existing push notification is cancelled instead of shown.
     */
    private void showReportNotification(ChargingReport report) {
        if (config.pushEnabled) {
            logEvent("ChargeReport_Report_Shown", true, new String[0]);
            ChargingReportNotificationManager.getInstance().showChargingReportPush(report);
        } else {
            ChargingReportNotificationManager.getInstance().cancelPushNotification();
        }
    }

    /**
     * Both thresholds are read from ConfigStore on every call rather than kept in the config, so
     * they follow config changes without a reload.
     */
    static long getSlowThresholdMillis() {
        return ConfigStore.getInt(180, "Application", "ChargingReport", "StatusSlowThresholdSecondPerPercent") * 1000L;
    }

    static long getOverChargeThresholdMillis() {
        return ConfigStore.getInt(90, "Application", "ChargingReport", "StatusOverChargeThresholdSecond") * 1000L;
    }

    /**
     * ChargingModule's enable flag decides between registering and unregistering.
     */
    private void refreshListeners() {
        if (ChargingModule.isChargingReportEnabled()) {
            registerListeners();
        } else {
            unregisterListeners();
        }
    }

    private void checkInitialized() {
        if (config == null) {
            throw new IllegalStateException("must be init with configuration before using");
        }
    }

    private void registerListeners() {
        checkInitialized();

        // A second call logs a warning and returns, so the receivers and battery listener are not
        // added twice.
        if (listenersRegistered) {
            Logger.warn("ChargingReportManager", "listeners already registered");

            return;
        }


        NotificationCenter.addObserver("hs.commons.config.CONFIG_LOAD_FINISHED", configListener);
        NotificationCenter.addObserver("hs.commons.config.CONFIG_CHANGED", configListener);
        NotificationCenter.addObserver("event_charging_report_enable_changed", configListener);

        // monitor charging dynamic info
        BatteryMonitor.getInstance().start();
        // After the monitor starts, the current state is fed in right away, so a device already
        // charging when listeners register opens a session without waiting for a change.
        BatteryMonitor.getInstance().addListener(chargeListener);
        onChargingStateChanged(BatteryMonitor.getInstance().getChargingState());

        // monitor whether unlock the screen
        UnlockTaskRunner.registerUnlockReceiver();

        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        screenFilter.addAction("ACTION_CHARGING_SCREEN_ON_DESTROY");

        IntentFilter powerFilter = new IntentFilter();
        powerFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        powerFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);

        // Registration failures are swallowed, and listenersRegistered is still set to true below.
        try {
            HSApplication.getAppContext().registerReceiver(screenReceiver, screenFilter);
            HSApplication.getAppContext().registerReceiver(powerReceiver, powerFilter);
        } catch (Exception e) {
        }



        listenersRegistered = true;
        Logger.debug("ChargingReportManager", "listeners registered");
    }

    private void unregisterListeners() {
        if (!listenersRegistered) {
            Logger.warn("ChargingReportManager", "listeners haven't been registered");

            return;
        }

        // The enable-changed observer is left attached, so a later enable event still reaches
        // onSettingChanged and can register everything again.
        NotificationCenter.removeObserver("hs.commons.config.CONFIG_LOAD_FINISHED", configListener);
        NotificationCenter.removeObserver("hs.commons.config.CONFIG_CHANGED", configListener);
        BatteryMonitor.getInstance().removeListener(chargeListener);

        try {
            HSApplication.getAppContext().unregisterReceiver(screenReceiver);
            HSApplication.getAppContext().unregisterReceiver(powerReceiver);
        } catch (Exception e) {
        }
        UnlockTaskRunner.unregisterUnlockReceiver();
        listenersRegistered = false;

        Logger.debug("ChargingReportManager", "listeners unregistered");
    }

    private void markFullCharge() {
        // A full event outside an active session is ignored.
        if (chargeState != 1) {
            return;
        }

        if (fullChargeState != 1) {
            fullChargeState = 1;
            session.fullChargeTime = System.currentTimeMillis();
        }
    }

    private void onCharging() {
        // Only a transition into charging opens a session; while chargeState is already 1 the
        // start time and level are kept.
        switch (chargeState) {
            case -1:
            case 0:
                session.startTime = System.currentTimeMillis();
                session.startLevel = BatteryMonitor.getInstance().getLevel();
                chargeState = 1;
                break;
            default:
                break;
        }
    }

    private void onDischarging() {
        // Only resolves the unknown state; a running session is ended only by the
        // power-disconnected broadcast.
        switch (chargeState) {
            case -1:
                chargeState = 0;
                break;
        }
    }

    private void updateBarNotification() {
        // The resident notification shows only while charging with barEnabled set; otherwise it is
        // cancelled.
        if (config.barEnabled && chargeState == 1) {
            ChargingReportNotificationManager.getInstance().showResidentNotification();
        } else {
            ChargingReportNotificationManager.getInstance().cancelResidentNotification();
        }
    }

    private void showGuide() {
        if (config.guideEnabled) {
            logEvent("ChargeReport_Guide_Shown", true, new String[0]);
            Intent intent = new Intent(HSApplication.getAppContext(), ChargingReportGuideActivity.class);
            ChargingReportLauncher.startActivitySafely(HSApplication.getAppContext(), intent);
        }
    }

    /**
     * Built from the session as it stands; after a reset the start time and level are 0.
     */
    public ChargingReport getCurrentReport() {
        return session.createReport(System.currentTimeMillis(), BatteryMonitor.getInstance().getLevel());
    }

    public void setListener(ChargingReportListener listener) {
        this.listener = listener;
    }

    /**
     * Only the first non-null config is kept; later calls log a warning but still add the enable
     * observer and refresh listeners.
     */
    public synchronized void init(ChargingReportConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("configuration can not be initialized with null");
        }

        if (this.config == null) {
            this.config = config;
        } else {
            Logger.warn("ChargingReportManager", "Try to initialize which had already been initialized before. ");
        }

        // Added before refreshListeners, so enable changes are heard even when the module starts
        // disabled and nothing else is registered.
        NotificationCenter.addObserver("event_charging_report_enable_changed", configListener);
        refreshListeners();
    }

    /**
     * Both overloads drop the event when no listener is set.
     */
    void logEvent(String event, boolean flurry) {
        if (listener != null) {
            listener.logEvent(event, flurry, new String[0]);
        }
    }

    public void logEvent(String event, boolean flurry, String... parametersAndValues) {
        if (listener != null) {
            listener.logEvent(event, flurry, parametersAndValues);
        }
    }

    private NotificationObserver configListener = new NotificationObserver() {
        @Override
        public void onReceive(String type, DataBundle bundle) {
            switch (type) {
                case "hs.commons.config.CONFIG_CHANGED":
                case "hs.commons.config.CONFIG_LOAD_FINISHED":
                    if (config != null) {
                        config.reload();
                    }
                    break;
                case "event_charging_report_enable_changed":
                    onSettingChanged();
                    break;
            }
        }
    };

    public void onSettingChanged() {
        Logger.debug("ChargingReportManager", "on setting switch changed " + ChargingModule.isChargingReportEnabled());
        refreshListeners();
        // When disabled, both notifications are cancelled; when enabled, the bar is redrawn from
        // the current charge state.
        if (!ChargingModule.isChargingReportEnabled()) {
            ChargingReportNotificationManager.getInstance().cancelResidentNotification();
            ChargingReportNotificationManager.getInstance().cancelPushNotification();
        } else {
            updateBarNotification();
        }
    }

    String getConfigName() {
        return config.name;
    }

    int getConfigType() {
        return config.type;
    }

    String getConfigTitle() {
        return config.title;
    }

    boolean isAlertEnabled() {
        return config.alertEnabled;
    }

    String getAlertText() {
        // TextUtils.isEmpty treats null and empty alike, so either falls back to the bundled
        // string resource.
        return TextUtils.isEmpty(config.alertText) ? HSApplication.getAppContext()
                .getResources().getString(R.string.acb_charging_report_turn_off_alert) : config.alertText;
    }

    /** Tells the listener whether the report screen of that ad placement showed an ad. */
    void recordAdShown(String configName, boolean adShown) {
        if (listener != null) {
            listener.logAdShown(configName, adShown);
        }
    }

    /**
     * Forwarded to the listener; without one the call does nothing.
     */
    public void dismissReport() {
        if (listener != null) {
            listener.dismissReport();
        }
    }
}

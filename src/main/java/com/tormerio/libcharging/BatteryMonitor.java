/*
 * Tracks battery level, charger type and temperature from ACTION_BATTERY_CHANGED broadcasts and
 * turns them into a ChargingState and an estimated remaining charging time. One shared instance
 * registers its receiver in start(). Each broadcast runs handleBatteryIntent, which updates the
 * fields and posts the changes to every BatteryListener on that listener's Handler. While the
 * battery is full and plugged in, a one-second tick adds the elapsed time to a total kept in
 * ChargingModule, and that total moves the state from trickle to full after ten minutes.
 * Unplugging or stop() clears the total.
 */
package com.tormerio.libcharging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.tormerio.app.framework.HSApplication;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Monitor changes of battery status.
 */
public class BatteryMonitor {

    /**
     * Interface definition to receive battery status callback.
     *
     */
    public interface BatteryListener {
        
        /**
         * Called when charging state changed.
         * @param oldState old state
         * @param newState new state
         */
        void onStateChanged(ChargingState oldState, ChargingState newState);

        /**
         * Called when temperature changed.
         * @param oldTemperature old temperature
         * @param newTemperature new temperature
         */
        void onTemperatureChanged(float oldTemperature, float newTemperature);
        
        /**
         * Called when charging time changed.
         * @param minutes minutes
         */
        void onChargingTimeChanged(int minutes);
        
        /**
         * Called when battery level changed.
         * @param oldLevel old level
         * @param newLevel new level
         */
        void onLevelChanged(int oldLevel, int newLevel);
    }

    /**
     * Receives alert visibility callbacks, each posted on the Handler stored for that listener by
     * dispatchAlertShown or dispatchAlertHidden.
     */
    public interface AlertListener {
        void onAlertShown();
        void onAlertHidden();
    }


    /**
     * Type of charger.
     *
     */
    public enum PlugType {

        /**
         * USB type.
         */
        USB(BatteryManager.BATTERY_PLUGGED_USB),
        /**
         * AC type.
         */
        AC(BatteryManager.BATTERY_PLUGGED_AC),
        /**
         * Wireless type.
         */
        WIRELESS(BatteryManager.BATTERY_PLUGGED_WIRELESS),
        /**
         * Any type.
         */
        ANY(BatteryManager.BATTERY_PLUGGED_AC | BatteryManager.BATTERY_PLUGGED_USB | BatteryManager.BATTERY_PLUGGED_WIRELESS),
        /**
         * Unknown type.
         */
        UNKNOWN(-1);

        private PlugType(int v) {
            value = v;
        }

        public int value;

        /**
         * Linear search over the constants; the platform reports 0 when unplugged, which matches
         * no constant and so yields UNKNOWN, the value isPlugged treats as not plugged.
         */
        public static PlugType fromValue(int value) {
            for (PlugType p : PlugType.values()) {
                if (p.value == value) {
                    return p;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Charging state derived from battery level, plug type and time spent at full level.
     */
    public enum ChargingState {
        STATE_UNKNOWN,
        STATE_DISCHARGING,
        STATE_CHARGING_SPEED,
        STATE_CHARGING_CONTINUOUS,
        STATE_CHARGING_TRICKLE,
        STATE_CHARGING_FULL
    }

    private static BatteryMonitor instance;

    /**
     * Percentage 0..100 once a valid broadcast arrives; -1 until then, which getChargingState
     * reports as STATE_UNKNOWN.
     */
    private int level = -1;
    
    private boolean registered;

    /**
     * Holds the raw EXTRA_LEVEL value, not the percentage, so it is compared with scale to detect
     * a full battery; -1 forces the next broadcast to be treated as a change.
     */
    private int lastLevel = -1;

    private int scale = -1;

    private float lastTemperature = -1;

    private PlugType plugType = PlugType.UNKNOWN;

    /**
     * Maps each listener to the Handler its callbacks are posted on; writers and dispatchers also
     * lock on the map so a dispatch loop never sees a half-finished add or remove.
     */
    private ConcurrentHashMap<BatteryListener, Handler> listeners = new ConcurrentHashMap<BatteryListener, Handler>();

    private ConcurrentHashMap<AlertListener, Handler> alertListeners = new ConcurrentHashMap<>();

    /**
     * Created without a Looper argument, so it binds to the looper of the thread that first calls
     * getInstance, and that thread must have one; it drives the one-second full-charge tick.
     */
    private Handler tickHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case tickMessage:
                    updateChargingTime();

                    // Clearing any pending tick before rescheduling keeps at most one delayed tick
                    // queued, even when a broadcast sends an extra immediate tick.
                    tickHandler.removeMessages(tickMessage);
                    tickHandler.sendEmptyMessageDelayed(tickMessage, tickInterval);
                    break;
                default:
                    break;
            }
        }
    };

    private static final int tickMessage = 102;

    private static final long tickInterval = 1000;

    private BatteryMonitor() {
    }

    public synchronized static BatteryMonitor getInstance() {
        if (instance == null) {
            instance = new BatteryMonitor();
        }
        return (instance);
    }

    private void handleBatteryIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }

        if (!action.equals(Intent.ACTION_BATTERY_CHANGED)) {
            return;
        }

        // The old state and level are captured before any field is updated, so listeners get the
        // true before and after values.
        ChargingState oldState = getChargingState();
        int oldLevel = level;

        int rawLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        PlugType pt = PlugType.fromValue(intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, PlugType.UNKNOWN.value));

        if (rawLevel >= 0 && scale > 0) {
            // Integer percentage, truncated; e.g. raw 45 on scale 50 gives 90. An invalid level or
            // scale leaves the previous percentage in place.
            level = rawLevel * 100 / scale;
        }
        
        // Only a change in raw level or plug type triggers level, state and time callbacks;
        // repeated broadcasts that differ only in temperature skip this block.
        if (lastLevel != rawLevel || plugType != pt) {
            plugType = pt;

            // Computed after plugType is assigned so that plugging in or out shows in the new
            // state.
            ChargingState newState = getChargingState();
            dispatchLevelChanged(oldLevel, level);
            lastLevel = rawLevel;

            dispatchStateChanged(oldState, newState);
            
            // No time estimate is sent while discharging or unknown, where the estimate would be
            // -1.
            if (newState != ChargingState.STATE_UNKNOWN && newState != ChargingState.STATE_DISCHARGING) {
                int[] times = estimateRemainingTime();
                dispatchChargingTimeChanged(times[0] * 60 + times[1]);
            }
        }

        // Full and plugged: starts the tick, which then keeps rescheduling itself every second
        // until removed here or in stop().
        if (lastLevel == scale && isPlugged()) {
            tickHandler.sendEmptyMessage(tickMessage);
        } else {
            // Not full, or not plugged: stop ticking so no more time is accumulated.
            tickHandler.removeMessages(tickMessage);
            // Unplugged: the next charge counts its time at full level afresh.
            if (!isPlugged()) {
                ChargingModule.resetAccumulatedChargingTime();
                ChargingModule.resetLatestFullChargingTime();
            }
        }
        
        // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 315 becomes 31.5; the default -10
        // becomes -1.0, which equals the initial lastTemperature, so a missing extra causes no
        // callback.
        float rawTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -10);
        rawTemperature /= 10;
        if (rawTemperature != lastTemperature) {
            dispatchTemperatureChanged(lastTemperature, rawTemperature);
            lastTemperature = rawTemperature;
        }

    }

    /**
     * Returns two parts that callers combine as part0 * 60 + part1 minutes; STATE_UNKNOWN and
     * STATE_DISCHARGING keep the {0, -1} default, so the combined value is -1.
     */
    private int[] estimateRemainingTime() {
        int remainingMinutes = 0;
        int remainingSeconds = -1;

        ChargingState state = getChargingState();
        if ((state == ChargingState.STATE_CHARGING_SPEED) || (state == ChargingState.STATE_CHARGING_CONTINUOUS)) {
            // A seconds estimate of 100 per missing percent plus 600; e.g. level 50 gives 5600 s,
            // i.e. 1 and 33 (93 minutes) on USB, and 4480 s, i.e. 1 and 14 (74 minutes), on any
            // other plug type.
            int left = (int) (100 - level) * 100 + 600;
            //估算所用时间
            if (plugType != PlugType.USB) {
                left = (int) (left * 0.8f);
            }
            remainingMinutes = left / 3600;
            remainingSeconds = left % 3600 / 60;
        } else if (state == ChargingState.STATE_CHARGING_TRICKLE) {
            // Seconds left until the ten-minute full-level total is reached; e.g. 150000 ms
            // accumulated leaves 450 s, which gives 0 and 8 because the 30 leftover seconds round
            // the minutes up from 7.
            long longRemainingMinutes = (10L * 60L * 1000L - ChargingModule.getAccumulatedChargingTime()) / 1000L;
            remainingMinutes = (int) (longRemainingMinutes / 3600L);
            if (longRemainingMinutes % 3600L % 60L != 0L) {
                remainingSeconds = (int) (longRemainingMinutes % 3600L / 60L) + 1;
            } else {
                remainingSeconds = (int) (longRemainingMinutes % 3600L / 60L);
            }
        } else if (state == ChargingState.STATE_CHARGING_FULL) {
            remainingMinutes = 0;
            remainingSeconds = 0;
        }

        return new int[]{remainingMinutes, remainingSeconds};
    }

    /**
     * Runs on each tick at 100%. The first tick only stores a timestamp; later ticks add the time
     * since the stored timestamp, so each second is counted once.
     */
    private void updateChargingTime() {
        if (level == 100) {
            final long now = System.currentTimeMillis();
            long latestTimeStartFullCharging = ChargingModule.getLatestFullChargingTime();
            if (latestTimeStartFullCharging != 0) {

                ChargingState stateBeforeAccumulate = getChargingState();
                // Snapshots taken before accumulating let the code dispatch a new estimate only
                // when the rounded minutes actually change, and report the trickle-to-full
                // transition exactly once.
                int remainingMinutesBeforeAccumulate = getRemainingMinutes();
                ChargingModule.accumulateChargingTime(now - latestTimeStartFullCharging);
                ChargingState stateAfterAccumulate = getChargingState();
                if (remainingMinutesBeforeAccumulate != getRemainingMinutes()) {
                    int[] times = estimateRemainingTime();
                    dispatchChargingTimeChanged(times[0] * 60 + times[1]);
                }

                if (stateBeforeAccumulate == ChargingState.STATE_CHARGING_TRICKLE && stateAfterAccumulate == ChargingState.STATE_CHARGING_FULL) {
                    dispatchStateChanged(stateBeforeAccumulate, ChargingState.STATE_CHARGING_FULL);

                    dispatchChargingTimeChanged(0);
                }
            }

            if (!isPlugged()) {
                if (latestTimeStartFullCharging != 0) {
                    ChargingModule.resetLatestFullChargingTime();
                }
            } else {
                // Moving the timestamp to now means the next tick adds only the time since this
                // one.
                ChargingModule.setLatestFullChargingTime(now);
            }
        }
    }

    /**
     * Each callback is posted, not called, so it runs later on the listener's own Handler thread,
     * in the order posted per Handler.
     */
    private void dispatchStateChanged(final ChargingState oldState, final ChargingState newState) {
        synchronized (listeners) {
            for (final BatteryListener l : listeners.keySet()) {
                listeners.get(l).post(new Runnable() {

                    @Override
                    public void run() {
                        l.onStateChanged(oldState, newState);
                    }
                });
            }
        }
    }

    private void dispatchTemperatureChanged(final float oldTemp, final float newTemp) {
        synchronized (listeners) {
            for (final BatteryListener l : listeners.keySet()) {
                listeners.get(l).post(new Runnable() {

                    @Override
                    public void run() {
                        l.onTemperatureChanged(oldTemp, newTemp);
                    }
                });
            }
        }
    }

    private void dispatchChargingTimeChanged(final int minutes) {
        synchronized (listeners) {
            for (final BatteryListener l : listeners.keySet()) {
                listeners.get(l).post(new Runnable() {

                    @Override
                    public void run() {
                        l.onChargingTimeChanged(minutes);
                    }
                });
            }
        }
    }

    private void dispatchLevelChanged(final int oldLevel, final int newLevel) {
        synchronized (listeners) {
            for (final BatteryListener l : listeners.keySet()) {
                listeners.get(l).post(new Runnable() {

                    @Override
                    public void run() {
                        l.onLevelChanged(oldLevel, newLevel);
                    }
                });
            }
        }
    }

    public void addListener(BatteryListener listener) {
        addListener(listener, null);
    }

    /**
     * A null handler means callbacks are posted to the main thread; adding the same listener again
     * replaces its Handler.
     */
    public void addListener(BatteryListener listener, Handler handler) {
        synchronized (listeners) {
            listeners.put(listener, handler == null ? new Handler(Looper.getMainLooper()) : handler);
        }

    }

    public void removeListener(BatteryListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }

    }

    /**
     * Start monitoring.
     */
    public synchronized void start() {
        // The registered flag makes repeated start() calls register the receiver only once.
        if (!registered) {
            IntentFilter ifilter = new IntentFilter();
            ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            HSApplication.getAppContext().registerReceiver(batteryReceiver, ifilter);
            registered = true;
        }
    }

    /**
     * Stop monitoring.
     */
    public synchronized void stop() {
        if (registered) {
            HSApplication.getAppContext().unregisterReceiver(batteryReceiver);
            tickHandler.removeMessages(tickMessage);
            ChargingModule.resetAccumulatedChargingTime();

            // Resetting these makes the first broadcast after a restart dispatch level, state and
            // temperature again; level and plugType keep their old values until then.
            lastTemperature = -1;
            lastLevel = -1;

            registered = false;
        }
    }


    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            handleBatteryIntent(intent);
        }
    };

    /**
     * Get current battery level.
     * @return level
     */
    public int getLevel() {
        return level;
    }
    
    /**
     * Minutes until full: -1 when unknown or discharging, 0 when full.
     */
    public int getRemainingMinutes() {
        int[] times = estimateRemainingTime();
        return times[0] * 60 + times[1];
    }

    /**
     * Whether charging connected.
     * @return true if charging
     */
    public boolean isPlugged() {
        // Any recognised charger type counts as plugged, including ANY.
        return plugType != PlugType.UNKNOWN;
    }

    /**
     * Get current charging status.
     *
     */
    public ChargingState getChargingState() {
        // Level bands: 0..80 speed, 81..99 continuous, 100 trickle until ChargingModule holds ten
        // minutes (600000 ms) at full, then full; not plugged overrides every band with
        // discharging.
        if (level < 0 || level > 100) {
            return ChargingState.STATE_UNKNOWN;
        }

        if (!isPlugged()) return ChargingState.STATE_DISCHARGING;
        if (level <= 80) {
            return ChargingState.STATE_CHARGING_SPEED;
        } else if (level < 100) {
            return ChargingState.STATE_CHARGING_CONTINUOUS;
        } else {
            if (ChargingModule.getAccumulatedChargingTime() < 10L * 60L * 1000L) {
                return ChargingState.STATE_CHARGING_TRICKLE;
            }
            return ChargingState.STATE_CHARGING_FULL;
        }
    }

    /**
     * Posts onAlertShown to each registered alert listener on its stored Handler, under the map
     * lock like the battery dispatchers.
     */
    public void dispatchAlertShown() {
        synchronized (alertListeners) {
            for (final AlertListener l : alertListeners.keySet()) {
                alertListeners.get(l).post(new Runnable() {

                    @Override
                    public void run() {
                        l.onAlertShown();
                    }
                });
            }
        }
    }

    public void dispatchAlertHidden() {
        synchronized (alertListeners) {
            for (final AlertListener l : alertListeners.keySet()) {
                alertListeners.get(l).post(new Runnable() {

                    @Override
                    public void run() {
                        l.onAlertHidden();
                    }
                });
            }
        }
    }

}

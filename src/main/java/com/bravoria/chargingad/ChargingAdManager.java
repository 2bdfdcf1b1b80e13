/*
 * Ties the charging screen to system broadcasts through one process-wide instance. init() starts
 * the battery monitor and registers a receiver once on the application context. After that, screen
 * broadcasts keep screenOff current, and each power-connected broadcast that isEnabled() allows at
 * that moment launches the charging activity with battery extras. Icon, name and host condition
 * are plain fields that the host sets and the screen reads, while the user's switch lives in
 * default preferences.
 */
package com.bravoria.chargingad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.commons.utils.Preferences;
import com.tormerio.libcharging.BatteryMonitor;
import com.tormerio.libcharging.ChargingModule;

import net.vallara.common.config.ConfigStore;

/**
 * The charging screen's switch and host data; once initialised it opens AcbChargingScreenActivity when power is connected.
 */
public class ChargingAdManager {

    /** The host's own condition for the charging screen, checked beside the stored switches. */
    public interface EnableCondition {
        /** Whether the host lets the charging screen show. */
        boolean isEnabled();
    }

    /**
     * Created lazily by getInstance(). Both it and init() are synchronized on the class, so two
     * threads cannot make two instances or register twice.
     */
    private static ChargingAdManager instance;

    /** Whether the screen is off, as the last screen broadcast said. */
    public boolean screenOff;

    /**
     * Nothing clears this flag, so the receiver stays registered for the life of the process.
     */
    private boolean registered;
    private EnableCondition enableCondition;
    private Drawable appIcon;
    private CharSequence appName;

    /**
     * Registered in code because screen on and off broadcasts reach only receivers registered at
     * runtime, not ones declared in the manifest.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                screenOff = true;
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                screenOff = false;
            } else if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction()) && isEnabled()) {
                showChargingScreen(context);
            }
        }
    };

    /** The one instance. */
    public static synchronized ChargingAdManager getInstance() {
        if (instance == null) {
            instance = new ChargingAdManager();
        }
        return instance;
    }

    /** Starts the battery monitor and listens for power and screen broadcasts; later calls do nothing. */
    public static synchronized void init() {
        ChargingAdManager manager = getInstance();
        if (manager.registered) {
            return;
        }
        BatteryMonitor.getInstance().start();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        HSApplication.getAppContext().registerReceiver(manager.receiver, filter);
        manager.registered = true;
    }

    private void showChargingScreen(Context context) {
        BatteryMonitor monitor = BatteryMonitor.getInstance();
        Intent intent = new Intent(context, AcbChargingScreenActivity.class);
        // The receiver was registered on the application context, which is not an activity, so
        // starting one needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A negative level is left out, so the screen then finds no level extra; the full flag and
        // remaining minutes are always sent.
        if (monitor.getLevel() >= 0) {
            intent.putExtra("EXTRA_INT_BATTERY_LEVEL_PERCENT", monitor.getLevel());
        }
        intent.putExtra("EXTRA_BOOLEAN_IS_CHARGING_FULL", monitor.getChargingState() == BatteryMonitor.ChargingState.STATE_CHARGING_FULL);
        intent.putExtra("EXTRA_INT_CHARGING_LEFT_MINUTES", monitor.getRemainingMinutes());
        context.startActivity(intent);
    }

    /** Sets the host's condition. */
    public void setEnableCondition(EnableCondition condition) {
        enableCondition = condition;
    }

    /** Sets the icon shown on the charging screen. */
    public void setAppIcon(Drawable icon) {
        appIcon = icon;
    }

    /** The icon shown on the charging screen, or null. */
    public Drawable getAppIcon() {
        return appIcon;
    }

    /** Sets the name shown on the charging screen. */
    public void setAppName(CharSequence name) {
        appName = name;
    }

    /** The name shown on the charging screen, or null. */
    public CharSequence getAppName() {
        return appName;
    }

    /** Stores whether the user lets the charging screen show. */
    public void setEnabled(boolean enabled) {
        Preferences.getDefault().putBoolean("PREFS_CHARGING_AD_ENABLED", enabled);
    }

    /** Whether the charging screen shows: the user's switch, the charging module and the host's condition. */
    public boolean isEnabled() {
        // An unset preference counts as on, and a null host condition does not block. All three
        // must hold: switch and module on but host condition false gives false.
        return Preferences.getDefault().getBoolean("PREFS_CHARGING_AD_ENABLED", true)
                && ChargingModule.isChargingModuleEnabled()
                && (enableCondition == null || enableCondition.isEnabled());
    }

    /** Whether the charging screen may stand in for the lock screen, which it does whenever it is enabled. */
    public boolean isChargingLockEnabled() {
        return isEnabled();
    }

    /** Whether the screen's ad should be loaded ahead: when the config names its placement. */
    public boolean shouldPreload() {
        // A missing or empty placement name returns false.
        return !TextUtils.isEmpty(ConfigStore.getString("chargingAd", "PlacementName"));
    }
}

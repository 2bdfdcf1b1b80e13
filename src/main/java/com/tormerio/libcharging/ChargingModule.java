/*
 * Static helpers that keep charging state in preferences. Two longs in the "ChargingPrefs" store
 * hold the milliseconds spent plugged in at full level and the time of the last full-level tick;
 * BatteryMonitor reads and updates them to move from trickle to full. The remaining methods keep
 * enable flags for the charging module and the charging report in the default preferences, send a
 * notification when these change, and fall back to a remote config default for the report flag.
 */
package com.tormerio.libcharging;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.utils.DataBundle;
import com.tormerio.commons.utils.Logger;
import com.tormerio.commons.utils.Preferences;

import net.vallara.common.config.ConfigStore;

public class ChargingModule {

    /**
     * Read once when the class is initialised, defaulting to true if the config has no value.
     */
    private static final boolean masterSwitch = ConfigStore.getBoolean(true, new String[]{"Application", "ChargingReport", "MasterSwitch"});
    /**
     * Read once at class initialisation, defaulting to false; it decides the charging report flag
     * before the user has set it.
     */
    private static final boolean defaultSwitch = ConfigStore.getBoolean(false, new String[]{"Application", "ChargingReport", "DefaultSwitch"});

    /**
     * Reads the stored total (0 if absent), adds the elapsed time and writes it back; e.g. 4000
     * stored plus 1000 gives 5000.
     */
    static void accumulateChargingTime(long milliseconds) {
        long chargingMilliSecondInFullEnergy = Preferences.getInstance(HSApplication.getAppContext(), "ChargingPrefs").getLong("PREFS_ACCUMULATE_CHARGING_MILLI_SECOND_IN_FULL_ENERGY", 0L);
        chargingMilliSecondInFullEnergy += milliseconds;
        Preferences.getInstance(HSApplication.getAppContext(), "ChargingPrefs").putLong("PREFS_ACCUMULATE_CHARGING_MILLI_SECOND_IN_FULL_ENERGY", chargingMilliSecondInFullEnergy);
    }

    static void resetAccumulatedChargingTime() {
        Preferences.getInstance(HSApplication.getAppContext(), "ChargingPrefs").putLong("PREFS_ACCUMULATE_CHARGING_MILLI_SECOND_IN_FULL_ENERGY", 0L);
    }

    static long getAccumulatedChargingTime() {
        return Preferences.getInstance(HSApplication.getAppContext(), "ChargingPrefs").getLong("PREFS_ACCUMULATE_CHARGING_MILLI_SECOND_IN_FULL_ENERGY", 0L);
    }

    static void setLatestFullChargingTime(long currentMilliSecond) {
        Preferences.getInstance(HSApplication.getAppContext(), "ChargingPrefs").putLong("PREFS_LATEST_TIME_OF_CHARGING_FULL", currentMilliSecond);
    }

    static long getLatestFullChargingTime() {
        return Preferences.getInstance(HSApplication.getAppContext(), "ChargingPrefs").getLong("PREFS_LATEST_TIME_OF_CHARGING_FULL", 0L);
    }

    static void resetLatestFullChargingTime() {
        Preferences.getInstance(HSApplication.getAppContext(), "ChargingPrefs").putLong("PREFS_LATEST_TIME_OF_CHARGING_FULL", 0L);
    }

    /**
     * Writes both flags before sending the single notification, so receivers read the updated
     * values.
     */
    public static void setChargingEnabled(boolean enabled) {
        setChargingModuleEnabled(enabled);
        setChargingReportEnabled(enabled);

        notifyChargingEnableStateChanged(enabled);
    }

    /**
     * Enabling also sets a token that nothing here clears, so hasChargingModuleToken stays true
     * after a later disable.
     */
    public static void setChargingModuleEnabled(boolean enabled) {
        Logger.debug("AcbChargingAdManager", "setChargingModulePreferenceEnabled: " + enabled);

        Preferences.getDefault().putBoolean("PREFS_CHARGING_MODULE_ENABLED", enabled);
        if (enabled) {
            Preferences.getDefault().putBoolean("PREFS_CHARGING_MODULE_ENABLED_TOKEN", true);
        }
    }

    public static boolean hasChargingModuleToken() {
        return Preferences.getDefault().getBoolean("PREFS_CHARGING_MODULE_ENABLED_TOKEN", false);
    }

    public static boolean isChargingModuleEnabled() {
        boolean result = Preferences.getDefault().getBoolean("PREFS_CHARGING_MODULE_ENABLED", false);
        Logger.debug("AcbChargingAdManager", "chargingModulePreferenceEnabled: " + result);
        return result;
    }


    private static void notifyChargingEnableStateChanged(boolean isChargingEnabled) {
        DataBundle data = new DataBundle();
        data.putBoolean("state", isChargingEnabled);
        NotificationCenter.sendNotification("notify_charging_enable_state", data);
    }

    private static final String PREFS_KEY_IS_CHARGING_REPORT_ENABLED = "pref_key_is_charging_report_enabled";

    public static void markChargingAlertClicked() {
        Preferences.getDefault().putBoolean("prefs_charging_alert_clicked", true);
    }

    public static void setChargingReportEnabled(boolean isEnabled) {
        Preferences.getDefault().putBoolean(PREFS_KEY_IS_CHARGING_REPORT_ENABLED, isEnabled);
        NotificationCenter.sendNotification("event_charging_report_enable_changed");
    }

    /**
     * With defaultSwitch on and no stored value, true is written first, so that default persists
     * even if the config changes later; otherwise the stored value is returned, or defaultSwitch
     * when absent.
     */
    public static boolean isChargingReportEnabled() {
        if (defaultSwitch && !Preferences.getDefault().contains(PREFS_KEY_IS_CHARGING_REPORT_ENABLED)) {
            Preferences.getDefault().putBoolean(PREFS_KEY_IS_CHARGING_REPORT_ENABLED, true);
        }

        return Preferences.getDefault().getBoolean(PREFS_KEY_IS_CHARGING_REPORT_ENABLED, defaultSwitch);
    }

}

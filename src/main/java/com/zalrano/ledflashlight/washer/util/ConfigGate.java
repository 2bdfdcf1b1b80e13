/*
 * Answers whether app features are turned on by reading the remote config through ConfigStore.
 * Most checks read a boolean at a key path. The charging and lock-screen checks instead read a map
 * holding a date line and two booleans, and pick one boolean by comparing the install date to that
 * line. isConfigEnabled turns any error into false, and some checks are also combined with
 * isNewerVersion.
 */
package com.zalrano.ledflashlight.washer.util;

import com.tormerio.commons.utils.Logger;
import net.vallara.common.config.ConfigStore;
import com.tormerio.app.framework.HSApplication;
import com.zalrano.ledflashlight.washer.MyApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class ConfigGate {

    /**
     * The yyyy.MM.dd pattern is zero-padded, so comparing two strings made with it orders them by
     * date, provided the configured Time value uses the same pattern.
     */
    static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");

    public static boolean isNewerVersion() {
        return !"simple".equals("spot") || HSApplication.getUserInfo().appVersionCode < 26;
    }


    public static boolean isInstallDateEnabled(Map<String, ?> dateConfig) {
        if (dateConfig == null || dateConfig.isEmpty()) {
            return false;
        }

        // Time is the date line. Before is returned for installs earlier than that date, and After
        // for installs on it or later.
        String dateEnableLine = com.tormerio.commons.e.ConfigMaps.getString(dateConfig, "Time");
        boolean valueWhenInstallTimeBeforeDateLine = com.tormerio.commons.e.ConfigMaps.getBoolean(dateConfig, "Before");
        boolean valueWhenInstallTimeAfterOrEqualThanDateLine = com.tormerio.commons.e.ConfigMaps.getBoolean(dateConfig, "After");

        // The install time is in epoch millis. A value of zero or less falls back to the current
        // date, which treats an unknown install time as an install today.
        long now = MyApplication.installTime;
        String currInstallDate = dateFormat.format(now > 0 ? new Date(now) : new Date());

        // Compares the strings lexicographically, so an install date equal to Time counts as after
        // and picks the After value.
        boolean overDeadline = currInstallDate.compareTo(dateEnableLine) >= 0;


        Logger.log("Enable check install data : " + currInstallDate + ", enableDateLine = " + dateEnableLine);
        return overDeadline ? valueWhenInstallTimeAfterOrEqualThanDateLine : valueWhenInstallTimeBeforeDateLine;
    }


    public static boolean isConfigEnabled(String... hsConfigKey) {
        boolean ret = false;
        try {
            // Any exception thrown by the lookup or the date check is swallowed and leaves ret
            // false.
            Map<String, ?> cfg = ConfigStore.getMap(hsConfigKey);
            ret = isInstallDateEnabled(cfg);
        } catch (Exception e) {
        }
        return ret;
    }

    public static boolean isAnyChargingEnabled() {
        return isChargingLockScreenEnabled() || isChargingReportEnabled();
    }

    public static boolean isChargingLockScreenEnabled() {
        // Needs both the dated map config and isNewerVersion to be true.
        return isConfigEnabled("Application", "Charging", "ChargingLockScreen", "Enable") && isNewerVersion();
    }

    public static boolean isLockScreenEnabled() {
        return isConfigEnabled("Application", "LockScreen", "Enable") && isNewerVersion();
    }

    public static boolean isScreenFlashEnabled() {
        return ConfigStore.getBoolean(false, new String[]{"Application", "ScreenFlash", "Enable"});
    }

    public static boolean isAnyFeatureEnabled() {
        // isScreenFlashEnabled is evaluated first, so the dated checks run only when it is true.
        // After that, any one of the three dated features is enough.
        return isScreenFlashEnabled() && (isChargingLockScreenEnabled() || isChargingReportEnabled() || isLockScreenEnabled());
    }

    public static boolean isChargingReportEnabled() {
        // Unlike the two lock-screen checks, this one is not combined with isNewerVersion.
        return isConfigEnabled("Application", "Charging", "ChargingReport", "Enable");
    }

    public static boolean isScreenFlashActive() {
        // Reads the same key as isScreenFlashEnabled and so always returns the same result.
        return ConfigGate.isScreenFlashEnabled();
    }

    public static boolean isMessageAssistantEnabled() {
        return ConfigStore.getBoolean(false, new String[]{"Application", "ScreenFlash", "MessageAssistant", "Enable"});
    }

    public static boolean isNotificationToolbarEnabled() {
        return ConfigStore.getBoolean(false, new String[]{"Application", "NotificationToolBar", "Enable"});
    }
    public static boolean isCallReminderEnabled() {
        return ConfigStore.getBoolean(false, new String[]{"Application", "CallReminder", "Enable"});
    }

    /** Whether the main screen shows its settings entry (Application.SettingsEntry.Enable, on by default). */
    public static boolean isSettingsEntryEnabled() {
        return ConfigStore.getBoolean(true, "Application", "SettingsEntry", "Enable");
    }
}

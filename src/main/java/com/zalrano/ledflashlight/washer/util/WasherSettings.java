/*
 * Wraps the default Preferences store with static getters and setters for the lock screen, call
 * reminder and notification toolbar switches, and keeps ad placements in step with some of them.
 * setLockScreenEnabled writes its key and then calls showBoostDoneAds, which reads that key back
 * through isLockScreenModuleEnabled to activate or deactivate placements. Some defaults come from
 * ConfigStore or ConfigGate, so a read falls back to that config until a value has been written.
 * The class holds no fields, and all state lives in Preferences.
 */
package com.zalrano.ledflashlight.washer.util;

import android.text.format.DateUtils;

import com.bravoria.call.CallAssistantPrefs;
import net.vallara.common.config.ConfigStore;
import com.tormerio.commons.utils.Preferences;
import net.vallara.ads.nativead.AdsManager;
import net.vallara.ads.expressad.ExpressAdManager;

public class WasherSettings {
    /**
     * Reads the stored count (default 0) and writes back one more, returning the new value, so the
     * first call on an unused key returns 1.
     */
    public static int incrementCount(String key) {
        int val = Preferences.getDefault().getInt(key, 0);
        Preferences.getDefault().putInt(key, val + 1);
        return val + 1;
    }

    /**
     * Toggles placements by the call assistant switch, then re-evaluates the Texture placement on
     * every call.
     */
    public static void showHomeAds() {
        if (CallAssistantPrefs.isCallAssistantEnabled()) {
            AdsManager.getInstance().activatePlacements("");
        } else {
            AdsManager.getInstance().deactivatePlacements(new String[]{""});
        }
        showTextureAds();

    }

    public static void saveInt(String key, int val) {
        Preferences.getDefault().putInt(key, val);
    }

    public static void setLockScreenEnabled(boolean enable) {
        Preferences.getDefault().putBoolean("PREFS_LOCK_SCREEN_MODULE_ENABLED", enable);
        if (enable) {
            // Stores Integer.MAX_VALUE / 4, which is positive, so the greater-than-zero test in
            // shouldShowLockScreenGuide passes afterwards. Disabling leaves both counters
            // unchanged.
            saveInt("ShowLockScreenGuideDialog", Integer.MAX_VALUE / 4);
            saveInt("lockScreenEnableGuideShowTimes", Integer.MAX_VALUE / 4);
        }
        // Runs after the boolean is written so isLockScreenModuleEnabled sees the new value.
        // ConfigGate can still keep placements off when enable is true.
        showBoostDoneAds();
    }

    public static int getInt(String key, int def) {
        return Preferences.getDefault().getInt(key, def);
    }


    /**
     * All three placements follow one test, so the remote gate and the stored switch must both be
     * true to activate any of them.
     */
    public static void showBoostDoneAds() {
        if (isLockScreenModuleEnabled()) {
            ExpressAdManager.getInstance().activatePlacement("");
            AdsManager.getInstance().activatePlacements("");
            AdsManager.getInstance().activatePlacements("Simple_A(NativeAds)BoostDone");
        } else {
            ExpressAdManager.getInstance().deactivatePlacement("");
            AdsManager.getInstance().deactivatePlacements(new String[]{""});
            AdsManager.getInstance().deactivatePlacements(new String[]{"Simple_A(NativeAds)BoostDone"});
        }
    }

    public static void setNotificationFilterApps(String packages) {
        Preferences.getDefault().putString("PREF_KEY_NOTIFICATION_FILTER_APPS", packages);
    }

    public static void setNotificationToolbarEnabled(boolean enabled) {
        Preferences.getDefault().putBoolean("PREF_KEY_NOTIFICATION_TOOLBAR_ENABLED", enabled);
    }

    public static void setCallReminderEnabled(boolean enabled) {
        Preferences.getDefault().putBoolean("PREFS_KEY_CALL_REMINDER_ENABLED", enabled);

        // The hour offset comes from config and defaults to 0. For example, 3 gives now plus
        // 10,800,000 ms. The time is written whether enabling or disabling.
        int offAlertDelay = ConfigStore.getInt(0,
                new String[]{"Application", "CallReminder", "CallOffAlertDelay"});
        long nextDelayTime = System.currentTimeMillis() + (offAlertDelay * DateUtils.HOUR_IN_MILLIS);
        Preferences.getDefault().putLong("PREFS_KEY_CALL_REMINDER_ENABLE_TIME", nextDelayTime);
        if (enabled) {
            saveInt("ShowCallGuideDialog", Integer.MAX_VALUE / 4);
        }
    }

    public static boolean isLockScreenModuleEnabled() {
        // The stored switch defaults to GuideAlertUtils.isLockScreenDefaultOn() until
        // setLockScreenEnabled writes it, and a false ConfigGate overrides any stored value.
        return ConfigGate.isLockScreenEnabled() && Preferences.getDefault().getBoolean("PREFS_LOCK_SCREEN_MODULE_ENABLED", GuideAlertUtils.isLockScreenDefaultOn());
    }

    public static boolean shouldShowLockScreenGuide() {
        // Returns true if the counter is positive or the module is on, so a zero counter alone
        // does not hide the guide.
        return Preferences.getDefault().getInt("ShowLockScreenGuideDialog", 0) > 0 || isLockScreenModuleEnabled();
    }

    public static boolean isNotificationToolbarEnabled() {
        return Preferences.getDefault().getBoolean("PREF_KEY_NOTIFICATION_TOOLBAR_ENABLED", false);
    }

    public static boolean isCallReminderEnabled() {
        // Until a choice is stored, falls back to the DefaultSwitch config value, which itself
        // defaults to false.
        return Preferences.getDefault().getBoolean("PREFS_KEY_CALL_REMINDER_ENABLED",
                ConfigStore.getBoolean(false, new String[]{"Application", "CallReminder", "DefaultSwitch"}));
    }

    public static String getNotificationFilterApps() {
        return Preferences.getDefault().getString("PREF_KEY_NOTIFICATION_FILTER_APPS", "");
    }

    public static void markNotificationGuideShown() {
        // Writes false to a key that shouldShowNotificationGuide reads with default true, so the
        // guide shows until this runs once.
        Preferences.getDefault().putBoolean("PREF_KEY_NOTIFICATION_GUIDE_SHOW", false);
    }

    public static boolean shouldShowNotificationGuide() {
        return Preferences.getDefault().getBoolean("PREF_KEY_NOTIFICATION_GUIDE_SHOW", true);
    }


    public static void saveNotificationShowTime() {
        Preferences.getDefault().putLong("PREF_KEY_SHOW_NOTIFICATION_TIME", System.currentTimeMillis());
    }

    public static long getNotificationShowTime() {
        // Returns 0 if saveNotificationShowTime has never run.
        return Preferences.getDefault().getLong("PREF_KEY_SHOW_NOTIFICATION_TIME", 0L);
    }

    public static void markToolbarTouchedIfEnabled() {
        // Reads the same key as isNotificationToolbarEnabled. The touched flag is only ever set to
        // true here.
        if (Preferences.getDefault().getBoolean("PREF_KEY_NOTIFICATION_TOOLBAR_ENABLED", false)) {
            markToolbarToggleTouched();
        }
    }

    public static boolean isToolbarToggleTouched() {
        return Preferences.getDefault().getBoolean("PREF_KEY_NOTIFICATION_TOOLBAR_TOGGLE_TOUCHED", false);
    }

    public static void markToolbarToggleTouched() {
        Preferences.getDefault().putBoolean("PREF_KEY_NOTIFICATION_TOOLBAR_TOGGLE_TOUCHED", true);
    }

    private static void showTextureAds() {
        // Reached only through showHomeAds, and toggles the Texture placement from ConfigGate
        // alone.
        if (ConfigGate.isMessageAssistantEnabled()) {
            AdsManager.getInstance().activatePlacements("Texture");
        } else {
            AdsManager.getInstance().deactivatePlacements(new String[]{"Texture"});
        }

    }

}

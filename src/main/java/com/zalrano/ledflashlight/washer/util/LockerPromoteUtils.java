/*
 * Decides when the locker app promote may show and handles what follows it. canShowPromote rejects
 * it when a conflicting app from the config list is installed, when fewer than ShowInterval hours
 * have passed since LockerPromotion_show_time, when the config is off, or when the stored count
 * reaches getMaxShowCount. onAlertAction opens the Play Store page for the promoted package and,
 * if configured, a permission guide, and onAppInstalled writes the maximum into the count key. The
 * three log methods share one event shape and pick a suffix from that count.
 */
package com.zalrano.ledflashlight.washer.util;

import com.tormerio.commons.utils.Logger;
import net.vallara.common.config.ConfigStore;
import com.tormerio.commons.utils.Preferences;
import android.text.format.DateUtils;
import android.util.Log;

import com.tormerio.app.framework.HSApplication;
import com.zalrano.ledflashlight.washer.PermissionGuideView;

import java.util.List;

public class LockerPromoteUtils {

    private static final String PREF_KEY_OPEN_GOOGLE_PLAY_SOURCE = "PREF_KEY_OPEN_GOOGLE_PLAY_SOURCE";

    public static void logPromoteDisabled(String reason) {
        Logger.debug("LockerPromotion", "Promote app disabled : " + reason);
    }

    /**
     * The store page and optional guide open on every call; only the action button logs a click
     * and records source 1.
     */
    public static void onAlertAction(boolean isActionButton) {
        if (isActionButton) {
            logPromoteBtnClicked();
            saveGooglePlaySource(1);
        }
        showPromoteGuide();
    }

    /**
     * Checks run in this order and each failure is logged with its reason. Hours times
     * HOUR_IN_MILLIS is a long, so the default 6 gives 21,600,000 ms, and with no stored time the
     * interval check passes.
     */
    public static boolean canShowPromote() {
        if (InstalledAppsCache.getInstance().hasConflictApp(getConflictAppList())) {
            logPromoteDisabled(" conflict app installed");
        } else {
            int MIN_INTERVAL = ConfigStore.getInt(6, "Application", "Promote", "Locker", "ShowInterval");
            long lastShowTime = Preferences.getDefault().getLong("LockerPromotion_show_time", 0L);
            if (System.currentTimeMillis() - lastShowTime < MIN_INTERVAL * DateUtils.HOUR_IN_MILLIS) {
                logPromoteDisabled("Interval limit in " + MIN_INTERVAL);
            } else if (!ConfigGate.isConfigEnabled("Application", "Promote", "Locker", "Enable")) {
                logPromoteDisabled("Config disable.");
            } else {
                int count = Preferences.getDefault().getInt("PREFS_KEY_CALL_REMINDER_ENABLE_COUNT", 0);
                if (count >= getMaxShowCount()) {
                    logPromoteDisabled("Count reach max: " + count);
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A package saved when a download started wins over the config value, so later logs and store
     * links keep naming the same app.
     */
    public static String getPromoteAppPackage() {
        final String packageName = "com.wallpaper.theme.privacy.flash.light.lock.screen";
        if (Preferences.getDefault().contains("PREF_KAY_PKG_NAME_WHEN_DOWNLOAD_STARTED")) {
            return Preferences.getDefault().getString("PREF_KAY_PKG_NAME_WHEN_DOWNLOAD_STARTED", packageName);
        }
        return ConfigStore.getStringWithDefault(packageName, "Application", "Promote", "Locker", "PromoteAppPackageName");
    }

    private static void saveDownloadPackage(String pkgName) {
        Preferences.getDefault().putString("PREF_KAY_PKG_NAME_WHEN_DOWNLOAD_STARTED", pkgName);
    }

    /**
     * Unchecked cast of the config list; a null result counts as no conflict in hasConflictApp.
     */
    public static List<String> getConflictAppList() {
        return (List<String>) (ConfigStore.getList("Application", "Promote", "Locker", "PromoteAppConflictList"));
    }

    /**
     * Logs a download only for source 1, then stores getMaxShowCount under the count key that
     * canShowPromote compares with that maximum.
     */
    public static void onAppInstalled() {
        Logger.debug("LockerPromotion", "onAppInstall()");
        switch (getGooglePlaySource()) {
            case 1:
                logPromoteAppDownloaded();
                break;
        }
        WasherSettings.saveInt("PREFS_KEY_CALL_REMINDER_ENABLE_COUNT", getMaxShowCount());
    }

    public static boolean isPromoteAvailable() {
        return canShowPromote();
    }

    public static String getPromoteTitle() {
        return Utils.getStringOrLocalized(ConfigStore.getMap("Application", "Promote", "Locker"), "Title");
    }

    public static String getPromoteButtonText() {
        return Utils.getStringOrLocalized(ConfigStore.getMap("Application", "Promote", "Locker"), "ButtonText");
    }

    public static String getPromoteImageName() {
        return "Upgrade1";
    }

    public static String getPromoteDetail() {
        return Utils.getStringOrLocalized(ConfigStore.getMap("Application", "Promote", "Locker"), "Detail");
    }

    public static boolean isBladeShown() {
        return ConfigStore.getBoolean(false, "Application", "Promote", "Locker", "BladeShow");
    }

    /**
     * With the fallback of 1, an unconfigured promote allows a single show.
     */
    public static int getMaxShowCount() {
        return ConfigStore.getInt(1, "Application", "Promote", "Locker", "MaxShowTime");
    }

    /**
     * Example: a count of 2 logs promote_alert_viewed_2, while 0, 1 or anything above 3 logs the
     * base name.
     */
    public static void logPromoteAlertViewed() {
        Logger.debug("AutoPilotTest", "LockerPromoteUtils logEvent: promote_alert_viewed");
        String event;
        switch ((int) getPromoteVariant()) {
            case 1:
                event = "promote_alert_viewed";
                break;
            case 2:
                event = "promote_alert_viewed_2";
                break;
            case 3:
                event = "promote_alert_viewed_3";
                break;
            default:
                event = "promote_alert_viewed";
                break;
        }
        Log.i("LockerPromotion", event);
        EventLogger.logEvent(event, "image", getPromoteImageName(), "title", getPromoteTitle(), "blade", String.valueOf(isBladeShown()), "detail", getPromoteDetail(), "app", getPromoteAppPackage(), "guide_on_gp", String.valueOf(isPlayStoreGuideShown()), "btn", getPromoteButtonText());
    }

    private static void saveGooglePlaySource(int source) {
        Preferences.getDefault().putInt(PREF_KEY_OPEN_GOOGLE_PLAY_SOURCE, source);
    }

    /**
     * Defaults to 1, so the Play Store branch runs even if no source was ever saved.
     */
    private static int getGooglePlaySource() {
        return Preferences.getDefault().getInt(PREF_KEY_OPEN_GOOGLE_PLAY_SOURCE, 1);
    }

    private static boolean isPlayStoreGuideShown() {
        return ConfigStore.getBoolean(false, "Application", "Promote", "Locker", "PlayStoreGuideShow");
    }

    private static void openAppScreen() {
        PermissionGuideView.show(HSApplication.getAppContext(), 1, false);
    }

    /**
     * Saving the package first pins getPromoteAppPackage to it for later calls, including the
     * logging in onAppInstalled.
     */
    private static void showPromoteGuide() {
        int googlePlaySource = getGooglePlaySource();
        String pkg = getPromoteAppPackage();
        saveDownloadPackage(pkg);
        switch (googlePlaySource) {
            case 1:
                Utils.openPlayStore("InAppAlertGuideView", getPromoteButtonText(), pkg);
                break;
        }
        if (isPlayStoreGuideShown()) {
            openAppScreen();
        }
    }

    private static void logPromoteBtnClicked() {
        Logger.debug("AutoPilotTest", "LockerPromoteUtils logEvent: promote_alert_btn_clicked");
        String event;
        switch ((int) getPromoteVariant()) {
            case 1:
                event = "promote_alert_btn_clicked";
                break;
            case 2:
                event = "promote_alert_btn_clicked_2";
                break;
            case 3:
                event = "promote_alert_btn_clicked_3";
                break;
            default:
                event = "promote_alert_btn_clicked";
                break;
        }
        Log.i("LockerPromotion", event);
        EventLogger.logEvent(event, "image", getPromoteImageName(), "title", getPromoteTitle(), "blade", String.valueOf(isBladeShown()), "detail", getPromoteDetail(), "app", getPromoteAppPackage(), "guide_on_gp", String.valueOf(isPlayStoreGuideShown()), "btn", getPromoteButtonText());
    }

    private static void logPromoteAppDownloaded() {
        Logger.debug("AutoPilotTest", "LockerPromoteUtils logEvent: promote_app_downloaded");
        String event;
        switch ((int) getPromoteVariant()) {
            case 1:
                event = "promote_app_downloaded";
                break;
            case 2:
                event = "promote_app_downloaded_2";
                break;
            case 3:
                event = "promote_app_downloaded_3";
                break;
            default:
                event = "promote_app_downloaded";
                break;
        }
        Log.i("LockerPromotion", event);
        EventLogger.logEvent(event, "image", getPromoteImageName(), "title", getPromoteTitle(), "blade", String.valueOf(isBladeShown()), "detail", getPromoteDetail(), "app", getPromoteAppPackage(), "guide_on_gp", String.valueOf(isPlayStoreGuideShown()), "btn", getPromoteButtonText());
    }

    /**
     * Returns the count itself, not a separate variant value; callers cast the double back to int.
     */
    private static double getPromoteVariant() {
        return WasherSettings.getInt("PREFS_KEY_CALL_REMINDER_ENABLE_COUNT", 0);
    }
}

/*
 * Decides whether each in-app guide or alert may appear, combining ConfigStore values, ConfigGate
 * feature gates, current feature switches and counters kept in Preferences. isGuideTypeEnabled
 * dispatches a type name from featureGuideTypes or alertTypes to its own check. Most checks need
 * the feature to be allowed, not yet switched on, and shown fewer times than a config cap.
 * Interval rules use either the session id or the counters bumped by incrementMainViewShowTimes
 * and incrementPowerConnectTimes, which must be called on their events for checkChargingGuide to
 * see progress. canShowChargingOnCharge writes state as well as reading it, so call it only when
 * an alert will really be shown.
 */
package com.zalrano.ledflashlight.washer.util;

import com.tormerio.commons.utils.Logger;
import net.vallara.common.config.ConfigStore;
import com.tormerio.commons.utils.Preferences;
import com.tormerio.app.framework.HSApplication;
import com.tormerio.chargingalert.ChargingAlertFullScreenActivity;
import com.zalrano.ledflashlight.washer.MyApplication;
import com.zalrano.ledflashlight.washer.PolicyLinksProvider;

import java.util.ArrayList;

public class GuideAlertUtils {
    /**
     * Both lists hold only names that isGuideTypeEnabled switches on; it returns false for any
     * other string.
     */
    public static ArrayList<String> featureGuideTypes;
    public static ArrayList<String> alertTypes;
    /**
     * Parallel key sets for checkChargingGuide, used when its argument is false and true
     * respectively: index 0 stores the last seen charging config switch, index 1 the interval
     * phase, index 2 the shown count.
     */
    static String[] chargingPrefKeys;
    static String[] chargingOnChargePrefKeys;

    static {
        GuideAlertUtils.featureGuideTypes = new ArrayList();
        GuideAlertUtils.featureGuideTypes.add("AllFeatureGuide");
        GuideAlertUtils.featureGuideTypes.add("AppLockPromote");
        GuideAlertUtils.featureGuideTypes.add("AllInOne");
        GuideAlertUtils.alertTypes = new ArrayList();
        GuideAlertUtils.alertTypes.add("LockScreen");
        GuideAlertUtils.alertTypes.add("CallReminder");
        GuideAlertUtils.alertTypes.add("ScreenFlash");
        GuideAlertUtils.alertTypes.add("Charging");
        GuideAlertUtils.chargingPrefKeys = new String[]{"prefs_charging_enable", "prefs_charging_show_pos", "prefs_charging_show_max"};
        GuideAlertUtils.chargingOnChargePrefKeys = new String[]{"prefs_charging_enable_on_charge", "prefs_charging_show_pos_on_charge", "prefs_charging_show_max_on_charge"};
    }


    /**
     * Cap compared with PREFS_ALL_FEATURE_GUIDE_SHOW_TIMES in isAllFeatureGuideShown; falls back
     * to 3.
     */
    public static int getAllFeatureAlertShowTime() {
        return ConfigStore.getInt(3, "Application", "FeaturesGuide", "AllFeatureGuide", "GuideAlertShowTime");
    }

    private static boolean isAllInOneGuideEnabled() {
        return ConfigStore.getBoolean(false, "Application", "AllInOneGuide", "Enable");
    }

    private static int getAllInOneGuideInterval() {
        return ConfigStore.getInt(3, "Application", "AllInOneGuide", "GuideAlertShowInterval");
    }

    /**
     * Launches the full-screen charging alert only while no app scene is active.
     * canShowChargingOnCharge is tested last because it records a show when it passes, so the
     * cheaper gates must reject first.
     */
    public static void showChargingAlert() {
        if (ConfigGate.isAnyChargingEnabled()) {
            // The cast requires the application object to be a MyApplication; any other class
            // throws ClassCastException.
            final MyApplication application = (MyApplication) HSApplication.getAppContext().getApplicationContext();
            if (application.isSceneEmpty()) {
                Logger.debug("ChargingAlert", "Show outside app");
                if (GuideAlertUtils.canShowChargingOnCharge()) {
                    ChargingAlertFullScreenActivity.launchChargingAlert(application, -1, "onCharging", new PolicyLinksProvider());
                }
            }
        }
    }

    public static void onGuideShown(final String s) {
    }

    public static void setChargingAlertEnabled(final boolean b) {
        com.tormerio.libcharging.ChargingModule.setChargingEnabled(b);
    }

    // Counts sessions starting from the one after the welcome screen was shown.
    static boolean shouldShowByInterval(int n) {
        boolean b = false;
        // Session id 0 is treated as session 1.
        int i = net.vallara.common.session.SessionManager.getInstance().getSessionId();
        if (i == 0) {
            ++i;
        }
        // Two reads with different defaults tell a missing key from a stored 0: missing gives
        // start session 1, a stored 0 gives start session 2, and any other stored id s gives s +
        // 1.
        int a = Preferences.getDefault().getInt("WELCOME_SHOWED_SESSION_ID", 0);
        int n2;
        if (a == 0 && Preferences.getDefault().getInt("WELCOME_SHOWED_SESSION_ID", 1) == 0) {
            n2 = 2;
        } else {
            n2 = a + 1;
        }
        // Example: welcome stored at session 5 and n = 3, so sessions 6, 9 and 12 pass and
        // sessions before 6 never do. n must be positive; the modulo throws ArithmeticException on
        // zero.
        if (i - n2 >= 0) {
            b = (i - n2) % n == 0;
        }
        return b;
    }

    /**
     * In-app charging guide test: passes only when charging is allowed, the in-app guide flag is
     * on, the charging module is still off, and prefs_charging_show_max is below
     * GuideAlertShowMaxTime, whose fallback here is 0, so without a config value it never passes.
     * Unlike checkChargingGuide it writes nothing.
     */
    public static boolean canShowChargingGuide() {
        boolean b = true;
        boolean b2;
        if (ConfigGate.isAnyChargingEnabled()) {
            if (!isChargingGuideEnabled(false)) {
                b2 = false;
            } else {
                final boolean chargingModulePreferenceEnabled = com.tormerio.libcharging.ChargingModule.isChargingModuleEnabled();
                if (chargingModulePreferenceEnabled) {
                    b2 = false;
                } else {
                    final int a = Preferences.getDefault().getInt("prefs_charging_show_max", 0);
                    b2 = a < ConfigStore.getInt(0, "Application", "FeaturesGuide", "ChargingGuide", "GuideAlertShowMaxTime") && b;
                }
            }
        } else {
            b2 = false;
        }
        return b2;
    }

    /**
     * A null name throws NullPointerException from the string switch; every result, including
     * false for unknown names, is logged.
     */
    public static boolean isGuideTypeEnabled(final String s) {
        boolean b = false;
        switch (s) {
            default: {
                b = false;
                break;
            }
            case "AllFeatureGuide": {
                b = isAllFeatureGuideShown();
                break;
            }
            case "AppLockPromote": {
                b = LockerPromoteUtils.isPromoteAvailable();
                break;
            }
            case "Charging": {
                b = canShowChargingGuide();
                break;
            }
            case "LockScreen": {
                b = isLockScreenGuideShown();
                break;
            }
            case "CallReminder": {
                b = isCallReminderGuideShown();
                break;
            }
            case "ScreenFlash": {
                b = isScreenFlashGuideShown();
                break;
            }
            case "AllInOne": {
                b = isAllInOneGuideShown();
                break;
            }
        }
        Logger.debug("Alert", "Type = " + s + ", state = " + b);
        return b;
    }

    /**
     * true reads the outside-app on-charging flag, false the in-app flag; both are false when
     * unset and whenever charging is disallowed.
     */
    public static boolean isChargingGuideEnabled(final boolean b) {
        boolean b2;
        if (ConfigGate.isAnyChargingEnabled()) {
            if (b) {
                b2 = ConfigStore.getBoolean(false, "Application", "FeaturesGuide", "ChargingGuide", "OutsideAppGuide", "GuideAlertOnChargingShow");
            } else {
                b2 = ConfigStore.getBoolean(false, "Application", "FeaturesGuide", "ChargingGuide", "GuideAlertShow");
            }
        } else {
            b2 = false;
        }
        return b2;
    }

    /**
     * Used as the modulo divisor in checkChargingGuide, so a configured 0 throws
     * ArithmeticException there; falls back to 3.
     */
    public static int getChargingGuideInterval(final boolean b) {
        int n;
        if (b) {
            n = ConfigStore.getInt(3, "Application", "FeaturesGuide", "ChargingGuide", "OutsideAppGuide", "GuideAlertOnChargingShowInterval");
        } else {
            n = ConfigStore.getInt(3, "Application", "FeaturesGuide", "ChargingGuide", "GuideAlertShowInterval");
        }
        return n;
    }

    /**
     * Outside-app variant of checkChargingGuide; a true result has already incremented the
     * on-charge shown count.
     */
    public static boolean canShowChargingOnCharge() {
        return checkChargingGuide(true);
    }

    /**
     * The in-app fallback of 3 here differs from the 0 fallback canShowChargingGuide uses for the
     * same config key.
     */
    public static int getChargingGuideMaxCount(final boolean b) {
        int n;
        if (b) {
            n = ConfigStore.getInt(3, "Application", "FeaturesGuide", "ChargingGuide", "OutsideAppGuide", "GuideAlertOnChargingShowMaxTime");
        } else {
            n = ConfigStore.getInt(3, "Application", "FeaturesGuide", "ChargingGuide", "GuideAlertShowMaxTime");
        }
        return n;
    }

    /**
     * Feeds the counter that checkChargingGuide(false) reads as n.
     */
    public static void incrementMainViewShowTimes() {
        Preferences.getDefault().putInt("PREFS_MAIN_VIEW_SHOW_TIMES", getMainViewShowTimes() + 1);
    }

    public static int getMainViewShowTimes() {
        return Preferences.getDefault().getInt("PREFS_MAIN_VIEW_SHOW_TIMES", 0);
    }

    /**
     * Order: sync the config snapshot, reject when charging is disallowed or the module is already
     * on, test the interval, test the max count, then for the on-charge path test the alert delay
     * and count the show.
     */
    private static boolean checkChargingGuide(final boolean b) {
        boolean b2 = false;
        final boolean chargingAnyEnabled = ConfigGate.isAnyChargingEnabled();
        String[] array;
        if (b) {
            array = GuideAlertUtils.chargingOnChargePrefKeys;
        } else {
            array = GuideAlertUtils.chargingPrefKeys;
        }
        // Remember the config switch; a change resets the stored show position below.
        final boolean b3 = chargingAnyEnabled != Preferences.getDefault().getBoolean(array[0], false);
        // On first run the stored switch is false, so an enabled config counts as a change and
        // anchors the phase.
        if (b3) {
            Preferences.getDefault().putBoolean(array[0], chargingAnyEnabled);
        }
        if (!chargingAnyEnabled) {
            Logger.debug("guide", "[Charging] config disable");
        } else if (com.tormerio.libcharging.ChargingModule.isChargingModuleEnabled()) {
            Logger.debug("guide", "[Charging] chargingModulePreferenceEnabledBefore");
            onGuideShown("[Charging] chargingModulePreferenceEnabledBefore");
        } else {
            // The phase defaults to 1 until an anchor is written.
            final int a = Preferences.getDefault().getInt(array[1], 1);
            final int chargingGuideInterval = getChargingGuideInterval(b);
            int n;
            if (b) {
                n = getPowerConnectTimes();
            } else {
                n = getMainViewShowTimes();
            }
            boolean b4;
            // A changed switch lets this call through and anchors the phase at n % interval.
            // Example: interval 3, enabled at power-connect 4 gives phase 1, so later alerts fall
            // at 7, 10 and 13.
            if (b3) {
                b4 = true;
                Preferences.getDefault().putInt(array[1], n % chargingGuideInterval);
            } else if (b) {
                b4 = (n % chargingGuideInterval == a);
            } else {
                // In-app: passes once the counter exceeds the stored phase by more than the
                // interval.
                b4 = (n - a > chargingGuideInterval);
            }
            // Only the on-charge path stops here on an interval mismatch; the in-app path goes on
            // to the max-count test whatever b4 is.
            if (!b4 && b) {
                Logger.debug("guide", "charging interval not match");
                onGuideShown("[Charging] Interval limit: " + chargingGuideInterval + ", Cur : " + n);
            } else {
                final int chargingGuideMaxCount = getChargingGuideMaxCount(b);
                final int a2 = Preferences.getDefault().getInt(array[2], 0);
                // This class never resets index 2, so reaching the maximum (fallback 3) ends
                // showing.
                if (a2 >= chargingGuideMaxCount) {
                    final String s = "[Charging] charging max count " + chargingGuideMaxCount + ", hasShow : " + a2;
                    Logger.debug("guide", s);
                    onGuideShown(s);
                } else {
                    if (b) {
                        // When the delay has not passed, false is returned before the count is
                        // raised, so a later charge can try again.
                        if (!Utils.isGuideAlertDelayPassed()) {
                            return b2;
                        }
                        // Only on-charge shows are counted; this class never increments the in-app
                        // count.
                        Preferences.getDefault().putInt(array[2], a2 + 1);
                    }
                    Logger.debug("guide", "charging show onCharge == " + b);
                    b2 = true;
                }
            }
        }
        return b2;
    }

    public static void incrementPowerConnectTimes() {
        // Math.max keeps the counter at least 1: a step past Integer.MAX_VALUE wraps negative and
        // is clamped back to 1.
        Preferences.getDefault().putInt("PREFS_POWER_CONNECT_TIMES", Math.max(1, getPowerConnectTimes() + 1));
    }

    public static int getPowerConnectTimes() {
        return Preferences.getDefault().getInt("PREFS_POWER_CONNECT_TIMES", 0);
    }

    public static boolean isLockScreenDefaultOn() {
        return ConfigStore.getBoolean(false, "Application", "LockScreen", "DefaultSwitch");
    }

    /**
     * Bright or simple styles take the type from AutoPilotEvents; other styles read the config
     * value, 0 when unset.
     */
    public static int getLockScreenGuideType() {
        int n;
        if (FeatureSwitch.isBrightOrSimpleStyle()) {
            n = AutoPilotEvents.LockGuideEvents.getLockScreenGuideViewType();
        } else {
            n = ConfigStore.getInt(0, "Application", "FeaturesGuide", "LockScreenGuide", "GuideType");
        }
        return n;
    }

    /**
     * Passes only while lock screen is allowed but still off, the guide flag is set, and
     * ShowLockScreenGuideDialog is below GuideAlertShowTime; with its 0 fallback the cap blocks
     * everything unless configured.
     */
    public static boolean isLockScreenGuideShown() {
        boolean b = false;
        if (ConfigGate.isLockScreenEnabled()) {
            if (!WasherSettings.isLockScreenModuleEnabled()) {
                if (ConfigStore.getBoolean(false, "Application", "FeaturesGuide", "LockScreenGuide", "GuideAlertShow")) {
                    if (Preferences.getDefault().getInt("ShowLockScreenGuideDialog", 0) < ConfigStore.getInt(0, "Application", "FeaturesGuide", "LockScreenGuide", "GuideAlertShowTime")) {
                        b = true;
                    }
                }
            }
        }
        return b;
    }

    /**
     * Passes once more than Interval hours (6 by default, 21,600,000 ms) have gone by since
     * lockScreenEnableGuideLastShowTime; with no stored time (0) the first check passes. The long
     * literal keeps the hour product from overflowing int.
     */
    public static boolean isOutsideLockScreenGuideShown() {
        boolean b = false;
        if (ConfigGate.isLockScreenEnabled()) {
            if (ConfigStore.getBoolean(false, "Application", "FeaturesGuide", "LockScreenGuide", "OutsideAppGuide", "GuideLockScreen")) {
                final long a = Preferences.getDefault().getLong("lockScreenEnableGuideLastShowTime", 0L);
                final long n = ConfigStore.getInt(6, "Application", "FeaturesGuide", "LockScreenGuide", "OutsideAppGuide", "Interval") * 3600000L;
                if (System.currentTimeMillis() - a > n) {
                    b = true;
                }
            }
        }
        return b;
    }

    /**
     * Gated by ConfigGate.isScreenFlashActive, then the same switch-off, flag-on, count-below-cap
     * pattern using ShowCallGuideDialog.
     */
    public static boolean isCallReminderGuideShown() {
        boolean b = false;
        if (ConfigGate.isScreenFlashActive()) {
            if (!WasherSettings.isCallReminderEnabled()) {
                if (ConfigStore.getBoolean(false, "Application", "FeaturesGuide", "CallReminderGuide", "GuideAlertShow")) {
                    if (Preferences.getDefault().getInt("ShowCallGuideDialog", 0) < ConfigStore.getInt(0, "Application", "FeaturesGuide", "CallReminderGuide", "GuideAlertShowTime")) {
                        b = true;
                    }
                }
            }
        }
        return b;
    }

    /**
     * Same pattern using the call assistant screen-flash switch and ShowScreenFlashGuideDialog.
     */
    public static boolean isScreenFlashGuideShown() {
        boolean b = false;
        if (ConfigGate.isScreenFlashEnabled()) {
            if (!com.bravoria.call.CallAssistantPrefs.isScreenFlashEnabled()) {
                if (ConfigStore.getBoolean(false, "Application", "FeaturesGuide", "ScreenFlashGuide", "GuideAlertShow")) {
                    if (Preferences.getDefault().getInt("ShowScreenFlashGuideDialog", 0) < ConfigStore.getInt(0, "Application", "FeaturesGuide", "ScreenFlashGuide", "GuideAlertShowTime")) {
                        b = true;
                    }
                }
            }
        }
        return b;
    }

    /**
     * With the fallback interval 1, every session from the start session passes.
     */
    public static boolean shouldShowFeatureGuide() {
        return shouldShowByInterval(ConfigStore.getInt(1, "Application", "FeaturesGuide", "GuideAlertShowInterval"));
    }

    /**
     * True when at least one of call reminder, lock screen and screen flash is off with its guide
     * flag on, the red-point flag is on, and ShowLockScreenGuideRedPoint has never been stored;
     * any stored value, even false, hides the point.
     */
    public static boolean isGuideRedPointShown() {
        return (!WasherSettings.isCallReminderEnabled() && ConfigStore.getBoolean(false, "Application", "FeaturesGuide", "CallReminderGuide", "GuideAlertShow") || !WasherSettings.isLockScreenModuleEnabled() && ConfigStore.getBoolean(false, "Application", "FeaturesGuide", "LockScreenGuide", "GuideAlertShow") || !com.bravoria.call.CallAssistantPrefs.isScreenFlashEnabled() && ConfigStore.getBoolean(false, "Application", "FeaturesGuide", "ScreenFlashGuide", "GuideAlertShow")) && ConfigStore.getBoolean(false, "Application", "FeaturesGuide", "GuideSettingRedPointShow") && !Preferences.getDefault().contains("ShowLockScreenGuideRedPoint");
    }

    /**
     * Yields to the locker promote: shown only when that promote cannot show, the guide is
     * enabled, at least 2 of the 3 features qualify, and fewer than getAllInOneMaxShowTime shows
     * are recorded.
     */
    public static boolean isAllInOneGuideShown() {
        boolean b = false;
        if (!LockerPromoteUtils.canShowPromote() && isAllInOneGuideEnabled()) {
            final boolean b2 = getAllInOneGuideCount() >= 2;
            final boolean b3 = Preferences.getDefault().getInt("PREFS_ALL_IN_ONE_GUIDE_SHOW_TIMES", 0) < getAllInOneMaxShowTime();
            if (b2 && b3) {
                b = true;
            }
        }
        return b;
    }

    public static boolean isAllInOneIntervalMatched() {
        return shouldShowByInterval(getAllInOneGuideInterval());
    }

    public static int getAllInOneMaxShowTime() {
        return ConfigStore.getInt(3, "Application", "AllInOneGuide", "GuideAlertShowMaxTime");
    }

    public static boolean shouldShowBladeFlash() {
        return ConfigStore.getBoolean(true, "Application", "AllInOneGuide", "ShowBladeFlash");
    }

    public static boolean isCloseByBackBtnDisabled() {
        return ConfigStore.getBoolean(true, "Application", "AllInOneGuide", "GuideCloseByBackBtnDisable");
    }

    /**
     * Counts qualifying features, 0 to 3.
     */
    public static int getAllInOneGuideCount() {
        int n = 0;
        if (isAllInOneChargingEnabled()) {
            n = 1;
        }
        if (isAllInOneLockScreenEnabled()) {
            ++n;
        }
        if (isAllInOneScreenFlashEnabled()) {
            ++n;
        }
        return n;
    }

    public static boolean isAllInOneChargingEnabled() {
        final boolean anyFeatureEnabled = ConfigGate.isAnyChargingEnabled();
        final boolean config = ConfigStore.getBoolean(false, "Application", "AllInOneGuide", "EnableCharging");
        boolean b = false;
        if (!com.tormerio.libcharging.ChargingModule.isChargingModuleEnabled() && anyFeatureEnabled && config) {
            b = true;
        }
        return b;
    }

    /**
     * Lock screen qualifies only while WasherSettings.shouldShowLockScreenGuide is false.
     */
    public static boolean isAllInOneLockScreenEnabled() {
        final boolean lockScreenEnabled = ConfigGate.isLockScreenEnabled();
        final boolean config = ConfigStore.getBoolean(false, "Application", "AllInOneGuide", "EnableLockScreen");
        final boolean shouldShowLockScreenGuide = WasherSettings.shouldShowLockScreenGuide();
        boolean b = false;
        if (lockScreenEnabled && !shouldShowLockScreenGuide && config) {
            b = true;
        }
        return b;
    }

    public static boolean isAllInOneScreenFlashEnabled() {
        final boolean screenFlashEnabled = ConfigGate.isScreenFlashEnabled();
        final boolean config = ConfigStore.getBoolean(false, "Application", "AllInOneGuide", "EnableScreenFlash");
        boolean b = false;
        if (!com.bravoria.call.CallAssistantPrefs.isScreenFlashEnabled() && screenFlashEnabled && config) {
            b = true;
        }
        return b;
    }

    /**
     * Requires all three feature switches to be off, the channel check to pass and fewer shows
     * than getAllFeatureAlertShowTime.
     */
    public static boolean isAllFeatureGuideShown() {
        boolean b = false;
        if (ConfigGate.isAnyFeatureEnabled()) {
            if (Utils.isSameChannel()) {
                if (!com.tormerio.libcharging.ChargingModule.isChargingModuleEnabled()) {
                    if (!com.bravoria.call.CallAssistantPrefs.isScreenFlashEnabled()) {
                        if (!WasherSettings.isLockScreenModuleEnabled()) {
                            if (Preferences.getDefault().getInt("PREFS_ALL_FEATURE_GUIDE_SHOW_TIMES", 0) < getAllFeatureAlertShowTime()) {
                                b = true;
                            }
                        }
                    }
                }
            }
        }
        return b;
    }

    /**
     * Ignores the welcome session: with interval 3, sessions 1, 4 and 7 pass; session 0 counts as
     * 1, and an interval of 0 throws ArithmeticException.
     */
    public static boolean isGuideIntervalReached() {
        int n = net.vallara.common.session.SessionManager.getInstance().getSessionId();
        if (n == 0) {
            ++n;
        }
        return (n - 1) % getAllInOneGuideInterval() == 0;
    }
}

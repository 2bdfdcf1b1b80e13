/*
 * Static switches for the welcome and feature guides, read from remote config, default preferences
 * and the current session id; every ConfigStore lookup defaults to false. enableGuides turns on
 * the lock screen, screen flash and charging alert features according to that config. The other
 * methods only report flags.
 */
package com.zalrano.ledflashlight.washer.welcome;

import net.vallara.common.config.ConfigStore;
import net.vallara.common.session.SessionManager;
import com.tormerio.commons.utils.Preferences;
import com.bravoria.call.CallAssistantPrefs;
import com.zalrano.ledflashlight.washer.util.ConfigGate;
import com.zalrano.ledflashlight.washer.util.GuideAlertUtils;
import com.zalrano.ledflashlight.washer.util.WasherSettings;

public class WelcomeGuideConfig {

    private static final boolean DISABLE_GUIDES = false;

    public static boolean isGuideDisabled() {
        return DISABLE_GUIDES;
    }

    /**
     * Each of the three features is enabled independently and none is switched off here, so
     * calling this again only sets the same flags true.
     */
    public static void enableGuides() {
        if (ConfigStore.getBoolean(false,
                new String[]{"Application", "FeaturesGuide", "LockScreenGuide", "GuideSettingNewShow"})) {
            WasherSettings.setLockScreenEnabled(true);
        }
        if (ConfigStore.getBoolean(false,
                new String[]{"Application", "FeaturesGuide", "ScreenFlashGuide", "GuideSettingNewShow"})) {
            CallAssistantPrefs.setScreenFlashEnabled(true);
        }
        if (ConfigGate.isAnyChargingEnabled()) {
            GuideAlertUtils.setChargingAlertEnabled(true);
        }
    }

    public static boolean isNewGuideEnabled() {
        return false;
    }

    public static boolean isBackButtonDisabled() {
        return ConfigStore.getBoolean(false,
                new String[]{"Application", "WelcomeGuide", "DisableBackBtnForWelcomeGuide"});
    }

    public static boolean isFlashlightOnForWelcome() {
        return ConfigStore.getBoolean(false,
                new String[]{"Application", "WelcomeGuide", "FlashlightOnWhenWelcomeGuideShow"});
    }

    /** Whether the welcome screen is still to be shown: guides on and never shown ("WELCOME_HAS_SHOWED"). */
    public static boolean shouldShowWelcome() {
        return !isGuideDisabled() && !Preferences.getDefault().getBoolean("WELCOME_HAS_SHOWED", false);
    }

    /** Whether the welcome was shown in an earlier session than this one. */
    public static boolean isGuideDone() {
        // For example, with the flag set and stored session 4, this returns true in session 5 but
        // false while session 4 is still current.
        return Preferences.getDefault().getBoolean("WELCOME_HAS_SHOWED", false)
                && Preferences.getDefault().getInt("WELCOME_SHOWED_SESSION_ID", 0) != SessionManager.getInstance().getSessionId();
    }
}

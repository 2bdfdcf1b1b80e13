/*
 * Holds the app's global, mutable static settings: scale factors, small integer state codes, key
 * strings, session flags, identity strings and layout offsets. WasherLedSkin writes offsetX,
 * offsetY and bgWidth each time it loads a layout, so readers see the values from the last loader
 * called. getDelayForLevel maps a level number to a delay.
 */
package com.ralraria.led;

/**
 * Application-wide constants and configuration values
 */
public class AppConstants {
    /**
     * The values do not rise with the names: scaleLarge (1.8) is above scaleXLarge (1.5), scaleMax
     * (1.64) and scaleUltra (1.78).
     */
    public static float scaleSmall = 1.33f;
    public static float scaleMedium = 1.67f;
    public static float scaleLarge = 1.8f;
    public static float scaleXLarge = 1.5f;
    public static float scaleMax = 1.64f;
    public static float scaleUltra = 1.78f;

    /**
     * Several codes share a value, so a comparison cannot tell them apart: stateActive and
     * statePending are both 1, and stateDefault, stateNone and stateError are all 0.
     */
    public static int stateDefault = 0;
    public static int stateActive = 1;
    public static int stateUnset = -1;
    public static int statePending = 1;
    public static int stateNone = 0;
    public static int stateError = 0;

    public static String runTimesKey = "intellectual_run_times";
    public static int runIncrement = 1;
    public static String runAlertStateKey = "intellectual_run_alert_state";

    public static boolean tipsShown = false;
    public static boolean alertShown = false;
    public static boolean firstRun = false;
    public static boolean lcdTipShown = false;
    /**
     * Starts at -1, the same value as stateUnset.
     */
    public static int widgetRestartState = -1;
    public static String lcdTipsKey = "intellectual_lcd_tips_new";
    public static boolean rated = false;
    public static int lcdTipCount = 0;
    public static boolean soundEnabled = true;
    public static boolean vibrateEnabled = false;
    public static int defaultMode = 1;

    public static String sourceName = "google";
    public static boolean adsEnabled = false;
    /**
     * These strings start as null, so any reader must handle null until something assigns them.
     */
    public static String appVersion = null;
    public static String buildFlavor = null;
    public static String widgetRestartTimeKey = "widget_restart_time";
    public static String channelName = null;
    public static String installSource = null;
    public static String deviceUuid = null;

    // Layout offsets, set by WasherLedSkin's layout loaders
    public static int offsetX = 0;
    /**
     * These start at 0 and are overwritten by each WasherLedSkin loader. This int bgWidth is
     * separate from WasherLedSkin's float bgWidth; for example, loadLayout8 sets this one to 1521
     * and its own to 221.
     */
    public static int offsetY = 0;
    public static int bgWidth = 0;

    /**
     * Get the delay for a given level.
     * Level 1 gives the longest delay (900), level 9 the shortest (100).
     *
     * @param level 1-9
     * @return delay for the level, or 0 for any other value
     */
    public static long getDelayForLevel(int level) {
        // The delay is 1000 minus 100 times the level for levels 1 to 9; for example, level 4
        // gives 600. Zero, negatives and anything above 9 fall to the default and give 0.
        switch (level) {
            case 1: return 900L;
            case 2: return 800L;
            case 3: return 700L;
            case 4: return 600L;
            case 5: return 500L;
            case 6: return 400L;
            case 7: return 300L;
            case 8: return 200L;
            case 9: return 100L;
            default: return 0L;
        }
    }
}

/*
 * Persists state in the PREFS_AUTO_PILOT preferences: a config version, a connection counter, an
 * initialized flag, the session start time and a server time offset. The last two are also cached
 * in static fields. Setters write both the field and the preference, while getters read the
 * preference only while the field is still 0, so a stored 0 is read again on every call.
 * getSessionDuration and getServerTime combine these cached values with the current clock.
 */
package com.bravoria.autopilot.util;

import android.text.format.DateUtils;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.commons.utils.Preferences;

public class AutopilotPrefs {

    private static final String PREFS_AUTO_PILOT = "PREFS_AUTO_PILOT";
    private static final String PREFS_KEY_AUTO_PILOT_CONFIG_VERSION = "prefs_key_auto_pilot_config_version";
    private static final String PREFS_KEY_SESSION_START_TIME_MILLIS = "prefs_key_session_start_time_millis";
    private static final String PREFS_KEY_SERVER_TIME_OFFSET = "prefs_key_server_time_offset";
    private static final String PREFS_KEY_HAS_INITIALIZED = "prefs_key_is_new_initial_user";
    //没过一次连接，就加1
    private static final String PREFS_KEY_HAS_CONNECTED_TO_SERVER_COUNT = "prefs_key_has_connected_to_server_count";

    /**
     * 0 means not loaded yet. It is filled by setSessionStartMillis, or lazily by
     * getSessionDuration.
     */
    private static long sessionStartMillis = 0L;
    /**
     * The local clock minus the argument last given to setServerTimeOffset. 0 means it was never
     * set or not loaded yet.
     */
    private static long serverTimeOffset = 0L;

    public static int getConfigVersion() {
        return Preferences.getInstance(HSApplication.getAppContext(), PREFS_AUTO_PILOT).getInt(PREFS_KEY_AUTO_PILOT_CONFIG_VERSION, 0);
    }

    public static void setConfigVersion(int version) {
        Preferences.getInstance(HSApplication.getAppContext(), PREFS_AUTO_PILOT).putInt(PREFS_KEY_AUTO_PILOT_CONFIG_VERSION, version);
    }

    public static void setSessionStartMillis(long sessionStartMillis) {
        AutopilotPrefs.sessionStartMillis = sessionStartMillis;
        Preferences.getInstance(HSApplication.getAppContext(), PREFS_AUTO_PILOT).putLong(PREFS_KEY_SESSION_START_TIME_MILLIS, sessionStartMillis);
    }

    public static long getSessionDuration() {
        // With nothing stored, the fallback start is ten seconds before now and is kept in memory
        // only. The first call then returns about 10000 ms, and later calls grow from there.
        if (sessionStartMillis == 0L) {
            sessionStartMillis = Preferences.getInstance(HSApplication.getAppContext(), PREFS_AUTO_PILOT).getLong(
                    PREFS_KEY_SESSION_START_TIME_MILLIS,
                    System.currentTimeMillis() - 10 * DateUtils.SECOND_IN_MILLIS
            );
        }

        return System.currentTimeMillis() - sessionStartMillis;
    }

    public static void setServerTimeOffset(long offlineTime) {
        // Zero and negative arguments are ignored and keep the previous offset. For example, a
        // clock of 1000 and an argument of 400 store 600, and getServerTime then returns the clock
        // minus 600.
        if (offlineTime > 0) {
            serverTimeOffset = System.currentTimeMillis() - offlineTime;
            Preferences.getInstance(HSApplication.getAppContext(), PREFS_AUTO_PILOT).putLong(PREFS_KEY_SERVER_TIME_OFFSET, serverTimeOffset);
        }
    }

    /**
     * 获取巡航系统时间
     */
    public static long getServerTime() {
        // If no offset was ever set, this returns the local clock unchanged.
        if (serverTimeOffset == 0L) {
            serverTimeOffset = Preferences.getInstance(HSApplication.getAppContext(), PREFS_AUTO_PILOT).getLong(PREFS_KEY_SERVER_TIME_OFFSET, 0L);
        }

        return System.currentTimeMillis() - serverTimeOffset;
    }

    public static long getServerTimeOffset() {
        if (serverTimeOffset == 0L) {
            serverTimeOffset = Preferences.getInstance(HSApplication.getAppContext(), PREFS_AUTO_PILOT).getLong(PREFS_KEY_SERVER_TIME_OFFSET, 0L);
        }

        return serverTimeOffset;
    }

    public static int getConnectedServerCount() {
        return Preferences.getInstance(HSApplication.getAppContext(), PREFS_AUTO_PILOT).getInt(PREFS_KEY_HAS_CONNECTED_TO_SERVER_COUNT, 0);
    }


    public static void incrementConnectedServerCount() {
        // The count starts from a default of 0, so the first call stores 1.
        int c = Preferences.getInstance(HSApplication.getAppContext(), PREFS_AUTO_PILOT).getInt(PREFS_KEY_HAS_CONNECTED_TO_SERVER_COUNT, 0);
        Preferences.getInstance(HSApplication.getAppContext(), PREFS_AUTO_PILOT).putInt(PREFS_KEY_HAS_CONNECTED_TO_SERVER_COUNT, c + 1);
    }


    public static boolean hasInitialized() {
        return Preferences.getInstance(HSApplication.getAppContext(), PREFS_AUTO_PILOT).getBoolean(PREFS_KEY_HAS_INITIALIZED, false);
    }

    public static void markInitialized() {
        Preferences.getInstance(HSApplication.getAppContext(), PREFS_AUTO_PILOT).putBoolean(PREFS_KEY_HAS_INITIALIZED, true);
    }
}

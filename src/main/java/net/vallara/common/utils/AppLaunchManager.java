/*
 * Keeps launch records in one private SharedPreferences file. attach reads the previous launch's
 * record and builds this launch's, and onApplicationCreate writes it back, so attach must run
 * first for the stored record to be this launch's. The three JSON objects are static and shared,
 * and the getters return the fields themselves.
 */
package net.vallara.common.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Counts the app's launches and keeps the current, the first and the previous launch's info (launchId,
 * appVersionCode, appVersion, osVersion), each a JSON object.
 */
public class AppLaunchManager {
    private static final String PREFS = "net.vallara.app_launch";
    private static final String KEY_FIRST = "first_launch";
    private static final String KEY_LAST = "last_launch";

    private static Context context;
    private static String channel = "";
    private static JSONObject appLaunchInfo = new JSONObject();
    private static JSONObject userLaunchInfo = new JSONObject();
    private static JSONObject deviceLaunchInfo = new JSONObject();

    /** Keeps the context and the app's channel, which goes into the launch info. */
    public static void init(Context ctx, String appChannel) {
        context = ctx;
        channel = appChannel != null ? appChannel : "";
    }

    /** Works out this launch's info from the stored ones; valid from here on, before onCreate. */
    public static void attach(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        deviceLaunchInfo = parse(prefs.getString(KEY_LAST, ""));
        appLaunchInfo = new JSONObject();
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // launchId counts up from the stored one: with no stored record optInt gives 0, so the
            // first launch is 1 and the next is 2.
            appLaunchInfo.put("launchId", deviceLaunchInfo.optInt("launchId", 0) + 1);
            appLaunchInfo.put("appVersionCode", info.versionCode);
            appLaunchInfo.put("appVersion", info.versionName != null ? info.versionName : "");
            appLaunchInfo.put("osVersion", Build.VERSION.RELEASE);
            // attach reads channel as init left it, so init has to run before attach for the
            // channel to be recorded.
            appLaunchInfo.put("channel", channel);
        } catch (Exception e) {
            // A failure leaves appLaunchInfo with whatever keys were put before it, possibly none,
            // and attach still goes on.
            android.util.Log.w("AppLaunchManager", "launch info: " + e);
        }
        // Until a first record is stored, the first launch is this one, and userLaunchInfo is the
        // same object as appLaunchInfo.
        userLaunchInfo = prefs.contains(KEY_FIRST) ? parse(prefs.getString(KEY_FIRST, "")) : appLaunchInfo;
    }

    /** Records this launch, so the next one sees it as the previous, and the first one as the first. */
    public static void onApplicationCreate(Application application) {
        SharedPreferences prefs = application.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit().putString(KEY_LAST, appLaunchInfo.toString());
        // The first-launch record is written only when absent, so it is not replaced here.
        if (!prefs.contains(KEY_FIRST)) {
            editor.putString(KEY_FIRST, appLaunchInfo.toString());
        }
        editor.apply();
    }

    /** This launch. */
    public static JSONObject getAppLaunchInfo() {
        return appLaunchInfo;
    }

    /** The first launch since installation (this one on the first). */
    public static JSONObject getUserLaunchInfo() {
        return userLaunchInfo;
    }

    /** The launch before this one; empty on the first. */
    public static JSONObject getDeviceLaunchInfo() {
        return deviceLaunchInfo;
    }

    private static JSONObject parse(String json) {
        try {
            // Empty text and malformed text both give an empty object, so callers never get null.
            return json.isEmpty() ? new JSONObject() : new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}

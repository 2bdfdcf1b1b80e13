/*
 * Provides static helpers for the flashlight app: API-level flags computed once at class load, a
 * flashlight toggle that coordinates the torch client, the blinker and the flashlight screen, and
 * helpers for cache folders, locale-aware config values, network and mobile-data state, screen and
 * navigation-bar sizes, store links and lock-screen windows. Many helpers reach the platform
 * through HSApplication's app context rather than a passed context. Shared in-memory state is
 * limited to cachedDensity and cachedFirstLaunchTime, filled lazily on first use, and
 * lastRapidClickTime, which only isRapidClick reads and writes. Hidden or version-dependent
 * platform methods are called by reflection, and failures there are swallowed and turned into a
 * fallback return value.
 */
package com.zalrano.ledflashlight.washer.util;

import com.tormerio.commons.utils.Logger;
import net.vallara.common.config.ConfigStore;
import com.tormerio.commons.utils.Preferences;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;

import com.tormerio.app.framework.HSApplication;
import com.zalrano.ledflashlight.washer.FlashlightActivity;
import com.zalrano.ledflashlight.washer.MyApplication;
import com.zalrano.ledflashlight.washer.manager.FlashlightBlinker;
import com.sunspotmix.torch.R;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public final class Utils {
    /**
     * Evaluated once when the class loads; SDK_INT cannot change while the process runs, so these
     * act as constants for the whole process.
     */
    public static final boolean isBeforeApi18 = Build.VERSION.SDK_INT < 18;

    public static final boolean isApi18Plus = Build.VERSION.SDK_INT >= 18;

    public static final boolean isApi21Plus = Build.VERSION.SDK_INT >= 21;

    public static final boolean isApi22Plus = Build.VERSION.SDK_INT >= 22;

    public static final boolean isApi23Plus = Build.VERSION.SDK_INT >= 23;

    public static final boolean isApi24Plus = Build.VERSION.SDK_INT >= 24;

    public static final boolean isApi16Plus = Build.VERSION.SDK_INT >= 16;
    public static final boolean isApi17Plus = Build.VERSION.SDK_INT >= 17;
    public static final boolean isApi19Plus = Build.VERSION.SDK_INT >= 19;

    /**
     * Result codes of handleFlashlightAction: NONE when nothing changed (no flash hardware, or
     * turning on failed), OFF when a blink or a steady light was stopped, ON when the light came
     * on.
     */
    public static final int FLAG_FLASHLIGHT_ACTION_NONE = -1;
    public static final int FLAG_FLASHLIGHT_ACTION_OFF = 0;
    public static final int FLAG_FLASHLIGHT_ACTION_ON = 1;

    /**
     * Zero or negative means not yet cached. The first call stores the session-based install time,
     * or the current time when no session time exists, and later calls keep returning that same
     * value until the process dies.
     */
    public static long getFirstLaunchTime() {
        if (cachedFirstLaunchTime <= 0) {
            cachedFirstLaunchTime = getInstallTimeMillis();
        }
        return cachedFirstLaunchTime;
    }

    public static boolean isSupported() {
        return true;
    }

    /**
     * True when the version code recorded in the user info equals the version code of the running
     * app info.
     */
    public static boolean isSameChannel() {
        return HSApplication.getUserInfo().appVersionCode == HSApplication.getAppInfo().appVersionCode;
    }

    public static Intent getPrivacyPolicyIntent(){
        return new Intent(Intent.ACTION_VIEW, Uri.parse(HSApplication.getAppContext().getString(R.string.policy_url)));
    }

    public static Intent getTermsOfServiceIntent(){
        return new Intent(Intent.ACTION_VIEW, Uri.parse(HSApplication.getAppContext().getString(R.string.term_service_url)));
    }

    public static boolean isGuideAlertDelayPassed() {
        // The configured hour count is scaled to milliseconds, e.g. 4 hours gives 14,400,000 ms,
        // and compared against time since first launch.
        return Utils.isElapsedSince(DateUtils.HOUR_IN_MILLIS * ConfigStore.getInt(4,
                new String[]{"Application", "FeaturesGuide", "ChargingGuide", "OutsideAppGuide", "GuideAlertDelayTime"}));
    }

    public static boolean isElapsedSince(long delay) {
        // Strictly greater: exactly delay milliseconds after first launch still returns false.
        return System.currentTimeMillis() - Utils.getFirstLaunchTime() > delay;
    }

    public static long getInstallTimeMillis() {
        // A value of zero or less means no first session was recorded, so the current time is used
        // instead, making the elapsed time start at zero.
        long installTime = net.vallara.common.session.SessionManager.getInstance().getFirstSessionStartTime();

        if (installTime <= 0) {
            installTime = System.currentTimeMillis();
        }

        return installTime;
    }

    /**
     * Zero until getDensity first runs; zero doubles as the not-yet-computed marker.
     */
    private static float cachedDensity;
    private static long cachedFirstLaunchTime = 0; // Just cache, do NOT persist
    /**
     * 缓存密度
     */
    public static float getDensity() {
        // densityDpi divided by the baseline 160 dpi, e.g. 480 dpi gives 3.0; cached after the
        // first positive result.
        return cachedDensity > 0 ? cachedDensity : (cachedDensity = HSApplication.getAppContext().getResources().getDisplayMetrics().densityDpi / 160f);
    }

    public static int dpToPx(float dp) {
        // Rounds to the nearest pixel, e.g. density 1.5 and 11 dp gives 16.5, rounded to 17.
        return Math.round(getDensity() * dp);
    }

    /**
     * Toggles the torch in priority order: a running blink is stopped first, otherwise a lit torch
     * is turned off, otherwise turning on is tried. The matching callback runs and the flashlight
     * screen, if one exists, shows or hides its light view so the UI follows the hardware state.
     */
    public static int handleFlashlightAction(Runnable flashlightOnAction, Runnable flashlightOffAction) {
        /* Try to toggle the flashlight  */

        com.tormerio.flashlight.Flashlight flashlightClient = com.tormerio.flashlight.Flashlight.getInstance();

        if (!flashlightClient.hasFlash()) {
            return FLAG_FLASHLIGHT_ACTION_NONE;
        }

        int flashlightAction = FLAG_FLASHLIGHT_ACTION_NONE;

        // Checked before isOn so that a blink is stopped as a whole rather than only its current
        // lit phase.
        if (FlashlightBlinker.getInstance().isBlinking()) {
            FlashlightBlinker.getInstance().stopBlink();
            if (flashlightOffAction != null) {
                flashlightOffAction.run();
            }
            if (FlashlightActivity.getInstance() != null) {
                FlashlightActivity.getInstance().hideLightView();
            }

            // Released only on the off paths; after turning on, the client stays held so a later
            // call can turn it off.
            flashlightClient.release();

            flashlightAction = FLAG_FLASHLIGHT_ACTION_OFF;
        } else if (flashlightClient.isOn()) {
            flashlightClient.turnOff();
            if (flashlightOffAction != null) {
                flashlightOffAction.run();
            }
            if (FlashlightActivity.getInstance() != null) {
                FlashlightActivity.getInstance().hideLightView();
            }

            flashlightClient.release();

            flashlightAction = FLAG_FLASHLIGHT_ACTION_OFF;
        } else if (flashlightClient.turnOn()) {
            if (flashlightOnAction != null) {
                flashlightOnAction.run();
            }
            if (FlashlightActivity.getInstance() != null) {
                FlashlightActivity.getInstance().showLightView();
            }

            flashlightAction = FLAG_FLASHLIGHT_ACTION_ON;
        }

        return flashlightAction;
    }

    public static Bitmap loadBitmapOrPlaceholder(Resources resources, int id) {
        // decodeResource returns null when the resource cannot be decoded; the placeholder keeps
        // callers from ever receiving null.
        Bitmap bitmap = BitmapFactory.decodeResource(resources, id);
        if (bitmap == null) {
            bitmap = createPlaceholderBitmap();
        }
        return bitmap;
    }

    public static Drawable getAppIcon(String packageName) {
        // Loaded up front so any failure below, such as an unknown package, leaves the launcher
        // icon as the result.
        Drawable defaultIcon = HSApplication.getAppContext().getResources().getDrawable(R.drawable.ic_launcher);
        try {
            PackageManager packageManager = HSApplication.getAppContext().getPackageManager();
            defaultIcon = packageManager.getApplicationIcon(packageName);
        } catch (Exception e) {
        }
        return defaultIcon;
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T findView(Activity parent, int id) {
        // The cast is unchecked; a wrong target type surfaces as a ClassCastException where the
        // caller assigns the result.
        return (T) parent.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T findView(View parent, int id) {
        return (T) parent.findViewById(id);
    }

    public static Bitmap createPlaceholderBitmap() {
        // Smallest possible bitmap, used only so callers get a non-null value.
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    /**
     * 按照给定的文件名创建(获取)App的缓存目录
     *
     * @param dirName 缓存的文件名
     * @return 文件目录
     */
    public static File getCacheDir(String dirName) {
        // Prefers external storage, falling back to internal storage when external is unavailable.
        return getOrCreateCacheDir(dirName, false);
    }

    /**
     * Builds appCache/dirName/ under external cache storage unless useInternalStorageOnly is set
     * or the external cache is null or throws, then under the internal cache. A failed mkdirs is
     * only logged, so the returned File may not exist and callers must tolerate that.
     */
    public static File getOrCreateCacheDir(String dirName, boolean useInternalStorageOnly) {
        File cacheDir = null;
        String cachePath = "";
        Context context = HSApplication.getAppContext();
        File externalCacheDir = null;
        try {
            if (!useInternalStorageOnly) {
                externalCacheDir = context.getExternalCacheDir();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (externalCacheDir != null) {
            cachePath = externalCacheDir.getAbsolutePath() + File.separator + dirName + File.separator;
        } else {
            cachePath = context.getCacheDir().getAbsolutePath() + File.separator + dirName + File.separator;
        }
        cacheDir = new File(cachePath);
        if (!cacheDir.exists()) {
            if (cacheDir.mkdirs()) {
                Logger.debug("Utils.Cache", "Created cache directory: " + cacheDir.getAbsolutePath());
            } else {
                Logger.error("Utils.Cache", "Failed to create cache directory: " + cacheDir.getAbsolutePath());
            }
        }
        return cacheDir;
    }

    /**
     * Leading whitespace is consumed greedily, the lazy group then takes as little as possible,
     * and the trailing class with the end anchor takes the remaining whitespace; replaceAll keeps
     * only the group, e.g. a no-break space plus " abc \t" becomes "abc".
     */
    private static final Pattern TRIM_PATTERN = Pattern.compile("^[\\s|\\p{javaSpaceChar}]*(.*?)[\\s|\\p{javaSpaceChar}]*$");

    /**
     * Removes leading and trailing whitespace, including Unicode space characters.
     */
    public static String trim(CharSequence sequence) {
        // Null input returns null rather than an empty string.
        return sequence == null ? null : TRIM_PATTERN.matcher(sequence).replaceAll("$1");
    }

    public static String getLocalizedValue(Map<String, String> map) {
        // Lookup falls from the most to the least specific key, e.g. for locale zh_CN it tries
        // "zh-CN", then "zh", then "Default", returning null if none is present.
        Locale loc = getCurrentLocale(HSApplication.getAppContext());
        String lang = loc.getLanguage();
        String country = loc.getCountry();

        String value = map.get(lang + "-" + country);
        if (value == null) {
            value = map.get(lang);
        }
        if (value == null) {
            value = map.get("Default");
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    public static String getStringOrLocalized(Map<String, ?> map, String key) {
        Object value = null;
        value = map.get(key);

        // Any other non-null value is taken as a per-locale map and resolved by getLocalizedValue.
        if (value instanceof String) {
            return (String) value;
        } else if (value == null) {
            return null;
        } else {
            Map<String, String> map2 = (Map<String, String>) map.get(key);
            return getLocalizedValue(map2);
        }
    }


    /**
     * @param act
     * this is for setting up activity when screen is locked
     * non-secure lock screen like a slider lock screen which user can swipe to unlock
     */
    public static void setupLockScreenWindow(Activity act) {
        // Treats the keyguard as not secure before API 16 or when no KeyguardManager is available;
        // otherwise asks the manager and logs both its secure and locked states.
        boolean isSecured = false;
        /*  API support judgement*/
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            isSecured = false;
        } else {
            KeyguardManager km = (KeyguardManager) act
                    .getSystemService(Context.KEYGUARD_SERVICE);
            if (null == km) {
                isSecured = false;
            } else {
                isSecured = km.isKeyguardSecure();
                Logger.log("isKeyguardSecure: " + km.isKeyguardSecure()
                        + " isKeyguardLocked: " + km.isKeyguardLocked());
            }
        }
        final Window winShow = act.getWindow();
        // Translucent status and navigation flags exist only from API 19.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            winShow.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            winShow.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        if (!isSecured) {
            winShow.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }

        // These flags let the activity window appear over the lock screen and request that the
        // keyguard be dismissed.
        winShow.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        winShow.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

    }

    /**
     * Builds a referrer string of key=value pairs, logs a store event with the target package and
     * optional feature and viewType, then opens the store details page for targetPackageName with
     * the encoded referrer attached.
     */
    public static void openPlayStore(String feature, String viewType, String targetPackageName) {
        Map<String, String> attributes = new HashMap<>();
        StringBuilder params = new StringBuilder();
        String utmCampaign = "com.sunspotmix.torch";
        params.append("packageName=" + utmCampaign);

        attributes.put("TargetPackageName", targetPackageName);

        // Empty or null feature and viewType are left out of both the referrer and the event
        // attributes.
        if (!TextUtils.isEmpty(feature)) {
            params.append("&feature=" + feature);
            attributes.put("feature", feature);
        }

        if (!TextUtils.isEmpty(viewType)) {
            params.append("&viewType=" + viewType);
            attributes.put("viewType", viewType);
        }

        // Logged before any launch, so the event is recorded even when both launches below fail.
        EventLogger.logEvent("DirectToGooglePlay", attributes);

        params.append("&versionName=1.1.6");

        params.append("&internal=" + utmCampaign);
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // Required because the activity is started from the application context, which has no task
        // of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // Uri.encode escapes the ampersands and equals signs so the whole referrer travels as
            // one query value, e.g. "packageName=com.sunspotmix.torch&feature=menu..." becomes one
            // encoded parameter.
            intent.setData(Uri.parse("market://details?id=" + targetPackageName
                    + "&referrer=" + Uri.encode(params.toString())));
            HSApplication.getAppContext().startActivity(intent);
            Logger.log("Utils>>>market  " + intent.getDataString());
        } catch (Exception e) {
            // fall back to the web store
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id="
                    + targetPackageName + "&referrer=" + Uri.encode(params.toString())));
            // Runs when the market scheme cannot be handled; an exception here is not caught and
            // reaches the caller.
            HSApplication.getAppContext().startActivity(intent);
            Logger.log("Utils>>>web  " + intent.getDataString());
        }
    }

    /**
     * type: ConnectivityManager.TYPE_WIFI
     * ConnectivityManager.TYPE_MOBILE
     * -1 any is ok
     */
    public static boolean isNetworkConnected(int type) {
        // A missing connectivity service counts as not connected.
        ConnectivityManager connectivityManager =
                (ConnectivityManager) HSApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }

        // getAllNetworks exists only from API 21; older releases use the legacy network-info list.
        if (isApi21Plus) {
            return hasConnectedNetwork(connectivityManager, type);
        } else {
            return hasConnectedNetworkLegacy(connectivityManager, type);
        }
    }

    /**
     * Checks the networks returned by getAllNetworks().
     *
     * @param type Validate network of the specified transport.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static boolean hasConnectedNetwork(ConnectivityManager connectivityManager, int type) {
        try {
            // Any exception while listing or inspecting networks is printed and treated as no
            // match.
            final Network[] networks = connectivityManager.getAllNetworks();
            if (networks != null) {
                for (Network network : networks) {
                    final NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                    // Networks whose info or state is unavailable are skipped instead of failing
                    // the whole check.
                    if (networkInfo != null && networkInfo.getState() != null) {
                        if (matchesNetworkType(networkInfo, type)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Legacy implementation based on getAllNetworkInfo().
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static boolean hasConnectedNetworkLegacy(ConnectivityManager connectivityManager, int type) {
        try {
            final NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
            if (networkInfos != null) {
                for (NetworkInfo networkInfo : networkInfos) {
                    // Legacy entries are used directly; only those with a known state are tested.
                    if (networkInfo.getState() != null) {
                        if (matchesNetworkType(networkInfo, type)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean matchesNetworkType(NetworkInfo info, int type) {
        // Type -1 matches every transport; the network must also be connected, not just available.
        return (type == -1 || info.getType() == type)
                && info.isConnected();
    }

    /**
     * Runs the action only while the count stored under limitCountPref is below maxCount, e.g.
     * maxCount 3 allows runs at stored counts 0, 1 and 2 and refuses after that. Returns whether
     * it ran.
     */
    public static boolean runLimited(Runnable runnable, String limitCountPref, int maxCount) {
        int actionCount = Preferences.getDefault().getInt(limitCountPref, 0);

        boolean canRun = false;
        if (actionCount >= maxCount) {
        } else {
            canRun = true;

        }

        if (canRun) {
            // The incremented count is persisted before the action runs, so an action that throws
            // still uses up one attempt.
            Preferences.getDefault().putInt(limitCountPref, ++actionCount);
            runnable.run();
        }
        return canRun;
    }

    /**
     * Returns sum distinct integers drawn at random from low inclusive to high exclusive, e.g. low
     * 2, high 6, sum 3 shuffles [2, 3, 4, 5] and returns its first three.
     */
    public static int[] randomIntsInRange(int low, int high, int sum) {
        // Rejects an empty or inverted range and requests for more values than the range holds,
        // e.g. sum 5 from a range of 4 gives null.
        if (sum > high - low || high <= low) {
            return null;
        }

        List<Integer> list = new ArrayList<>();
        for (int i = low; i < high; i++) {
            list.add(i);
        }

        // Shuffling the whole range and taking a prefix guarantees no value repeats.
        Collections.shuffle(list);

        int[] res = new int[sum];
        for (int i = 0; i < sum; i++) {
            res[i] = list.get(i);
        }
        return res;
    }

    /**
     * Without a context a height of 1920 is assumed. Otherwise the display-metrics height is
     * raised to the full physical height where that is available, so areas such as a navigation
     * bar are counted.
     */
    public static int getScreenHeight(Context context) {
        int h;
        if (context == null) {
            //default value
            h = 1920;
        } else {

            h = context.getResources().getDisplayMetrics().heightPixels;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                Point realSize = new Point();
                // getRealSize, available from API 17, reports the full display including system
                // decorations; the larger of the two heights wins.
                display.getRealSize(realSize);
                Logger.log("Utils", "height == " + h + ", w == " + realSize.x + ", h == " + realSize.y);
                if (realSize.y > h) {
                    h = realSize.y;
                }
            } else {
                int navigationBarHeight = getNavigationBarHeight(context);
                Logger.log("Utils", "Layout h == " + h + ", navigationBarHeight == " + navigationBarHeight);
                if (navigationBarHeight != 0) {
                    // Adds the navigation bar only when that turns an uneven height into a round
                    // one, e.g. 1776 plus 144 gives 1920, so 1920 is used; 1780 stays unchanged.
                    if (h % 10 != 0 && (h + navigationBarHeight) % 10 == 0) {
                        h += navigationBarHeight;
                    }
                }
                Logger.log("Utils", "height == " + h + ", navigationBarHeight == " + navigationBarHeight);

            }
        }

        return h;
    }

    /**
     * Falls back to 1080 when no context is given.
     */
    public static int getSmallestScreenWidth(Context context) {
        int width = 1080;
        if (context == null) {
            //default value
        } else {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);
            // The shorter side is taken so the result does not depend on orientation, e.g. 1080 x
            // 1794 gives 1080.
            width = Math.min(dm.widthPixels, dm.heightPixels);
        }

        return width;
    }

    /**
     * Hashes the string's bytes in the platform default charset and renders each digest byte as
     * two lowercase hex digits.
     */
    public static String md5(String string) {
        String res = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(string.getBytes());
            byte[] bytes = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xFF turns a negative byte into 0 to 255, e.g. byte -1 becomes
                // "ff", and the loop pads single digits, e.g. 10 becomes "0a".
                String str = Integer.toHexString(b & 0xFF);
                while (str.length() < 2) {
                    str = "0" + str;
                }
                sb.append(str);
            }
            res = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Check if is RTL layout
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isRtl() {
        Resources res = HSApplication.getAppContext().getResources();
        // Layout direction exists only from API 17, so older releases always report left-to-right.
        if (!isApi17Plus) {
            return false;
        }
        return res.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Returns 0 for a null context or when no bar height can be found.
     */
    public static int getNavigationBarHeight(Context context) {
        if (null == context) {
            return 0;
        }

        int result = 0;
        // For an activity on API 17+ the height is the difference between the real display height
        // and the usable height, e.g. 1920 minus 1794 gives 126 pixels.
        if (context instanceof Activity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Activity activity = (Activity) context;
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int heightWithoutNav = dm.heightPixels;
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
            int realHeight = dm.heightPixels;
            if (realHeight > heightWithoutNav) {
                result = realHeight - heightWithoutNav;
            }
        } else {
            Resources resources = context.getResources();
            // The system dimension is read only when hasNavigationBar reports a bar, since the
            // dimension can exist on devices that show none.
            if (!Utils.hasNavigationBar(context)) {
                Logger.log("no navbar");
            } else {
                int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    result = resources.getDimensionPixelSize(resourceId);
                } else {
                    // Landscape
                    resourceId = resources.getIdentifier("navigation_bar_height_landscape", "dimen", "android");
                    if (resourceId > 0) {
                        result = resources.getDimensionPixelSize(resourceId);
                    }
                }
            }
        }
        return result;
    }

    public static boolean isWifiEnabled2() {
        // Reports whether the Wi-Fi radio is switched on, not whether a Wi-Fi network is
        // connected.
        WifiManager wifiManager = (WifiManager) HSApplication.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    /**
     * Check the installation of the specified packageName.
     */
    public static boolean isPackageInstalled(String packageName) {
        // Null or empty names return false without asking the package manager.
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }

        PackageInfo packageInfo = null;
        try {
            // getPackageInfo throws for unknown packages; that is caught and reported as not
            // installed.
            packageInfo = HSApplication.getAppContext().getPackageManager().getPackageInfo(packageName, 0);
        } catch (Exception ignored) {
        }

        return packageInfo != null;
    }

    /**
     * Check if mMobileDataEnabled method is enabled
     *
     * @param context the context
     * @return true if mMobileDataEnabled is on
     */
    public static boolean isMobileDataEnabled(Context context) {
        // Invokes the hidden getMobileDataEnabled method by reflection; any of the reflection
        // failures caught below returns false.
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        Class<?> cmClass = cm.getClass();
        Boolean isEnabled = false;
        try {
            Method method = cmClass.getMethod("getMobileDataEnabled");
            isEnabled = (Boolean) method.invoke(cm);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return false;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return false;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return false;
        }
        return isEnabled;
    }

    /**
     * Set mobileDataEnabled method
     *
     * @param context the context
     * @param status  true means data on
     */
    public static boolean setMobileDataEnabled(Context context, boolean status) {
        if (isHuaweiDevice() && isWifiEnabled2()) {
            // skipped on Huawei devices while Wi-Fi is enabled
            return false;
        }

        try {
            ConnectivityManager conman
                    = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Class<?> conmanClass = conman.getClass();
            Method setMobileDataEnabledMethod
                    = conmanClass.getMethod("setMobileDataEnabled", boolean.class);
            // Returns true only when the reflective call completes; each listed reflection failure
            // returns false.
            setMobileDataEnabledMethod.invoke(conman, status);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return false;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return false;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Reads KeyguardManager.isKeyguardSecure() via reflection, returning defaultValue if that fails.
     */
    public static boolean isKeyguardSecure(Context context, boolean defaultValue) {
        // On any listed reflection failure the caller's defaultValue is returned unchanged.
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        try {
            Method isKeyguardSecureMethod = KeyguardManager.class.getDeclaredMethod("isKeyguardSecure");
            isKeyguardSecureMethod.setAccessible(true);
            defaultValue = (Boolean) isKeyguardSecureMethod.invoke(km);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    public static boolean isHuaweiDevice() {
        // Requires the manufacturer to match while the brand does not, comparing both
        // case-insensitively.
        return Build.MANUFACTURER.equalsIgnoreCase("Huawei") && !Build.BRAND.equalsIgnoreCase("google");
    }

    public static boolean isMobileDataCheckSkipped() {
        // True on API 21+ or under the same device and Wi-Fi condition that makes
        // setMobileDataEnabled refuse.
        return isApi21Plus || (isHuaweiDevice() && isWifiEnabled2());
    }

    public static boolean hasNavigationBar(Context context) {
        // Before API 19 the answer is always false. From API 19 it starts as true, is replaced by
        // the platform's config_showNavigationBar value when that resource exists, and is forced
        // false by a permanent menu key.
        boolean hasNav = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            hasNav = true;
            try {
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method getter = c.getDeclaredMethod("get", String.class);
                getter.setAccessible(true);
                // A system property value of "1" overrides the resource and reports no navigation
                // bar, but only when the resource id was found.
                String networkNavBarOverride = (String) getter.invoke(null, "qemu.hw.mainkeys");
                Resources resources = context.getResources();
                int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
                if (id != 0) {
                    hasNav = resources.getBoolean(id);
                    if ("1".equals(networkNavBarOverride)) {
                        return false;
                    }
                }
            } catch (Throwable ignored) {
            }
            if (ViewConfiguration.get(context).hasPermanentMenuKey()) {
                hasNav = false;
            } else {
                Logger.log("hasPermanentMenuKey true");
            }
        }
        return hasNav;
    }

    public static boolean isMainProcess(Context context) {
        // Compares the package name with the current process name to detect the main process.
        return TextUtils.equals(context.getPackageName(), HSApplication.getProcessName());
    }

    /**
     * Volatile so click checks from different threads see the latest accepted timestamp.
     */
    private static volatile long lastRapidClickTime;

    /**
     * A click within 500 ms of the last accepted click is rapid. Rapid clicks do not update the
     * timestamp, so the window is always measured from the last accepted click; an interval of 0
     * is not counted as rapid.
     */
    public static boolean isRapidClick() {
        final long currentTimeMillis = SystemClock.elapsedRealtime();
        final long timeInterval = currentTimeMillis - lastRapidClickTime;
        if (0 < timeInterval && timeInterval < 500) {
            return true;
        }
        lastRapidClickTime = currentTimeMillis;
        return false;
    }

    public static boolean isAccessibilityEnabled(Context context) {
        // From API 18 the enabled_notification_listeners setting is inspected; older releases read
        // the accessibility settings instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final String strServiceList = Settings.Secure.getString(context.getContentResolver(),
                    "enabled_notification_listeners");
            // Check if our package is in the list
            if (!TextUtils.isEmpty(strServiceList)) {
                final String[] listServices = strServiceList.split(":");
                for (String service : listServices) {
                    // Entries are colon-separated component names; a substring match on the
                    // package name counts as enabled.
                    if (service.contains(context.getPackageName())) {
                        return true;
                    }
                }
            }
        } else {
            try {
                final int accessibilityEnabled = Settings.Secure.getInt(
                        context.getApplicationContext().getContentResolver(),
                        Settings.Secure.ACCESSIBILITY_ENABLED);
                // Services are read only when the accessibility enabled flag is non-zero; a
                // missing setting falls through to false.
                if (accessibilityEnabled != 0) {
                    final String services = Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
                            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                    if (!TextUtils.isEmpty(services)) {
                        final String[] listServices = services.split(":");
                        for (String service : listServices) {
                            if (service.contains(context.getPackageName())) {
                                return true;
                            }
                        }
                    }
                }
            } catch (Settings.SettingNotFoundException e) {

            }

        }
        return false;
    }

    public static Locale getCurrentLocale(Context context) {
        Locale locale;
        // From API 24 the configuration holds a locale list, and its first entry is the primary
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = context.getResources().getConfiguration().locale;
        }

        // Falls back to the JVM default locale when the configuration has none.
        if (null == locale) {
            locale = Locale.getDefault();
        }

        return locale;
    }

    public static String[] getAccessibilitySettingKeys() {
        // Returns the same setting keys that isAccessibilityEnabled reads for the running API
        // level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return new String[]{
                    "enabled_notification_listeners",
            };
        } else {
            return new String[]{
                    Settings.Secure.ACCESSIBILITY_ENABLED,
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            };
        }
    }

}

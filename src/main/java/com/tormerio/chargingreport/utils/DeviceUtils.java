/*
 * Static helpers for display metrics, duration text, toasts, and keyguard, screen and
 * navigation-bar state. Density and navigation-bar height are kept in static fields once they are
 * positive, so later calls skip the lookups. Toasts are posted to the main looper and reuse a
 * single Toast. Keyguard checks call isKeyguardLocked by reflection and fall back to a value the
 * caller supplies.
 */
package com.tormerio.chargingreport.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;
import android.widget.Toast;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.chargingreport.R;
import com.tormerio.commons.utils.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DeviceUtils {

    public static final boolean IS_JELLY_BEAN_MR1 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;

    /**
     * Zero means not yet computed; getDensity recomputes until it gets a positive value.
     */
    private static float cachedDensity = 0;
    private static Toast toast = null;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Zero means unknown: only a positive height is returned from the cache, so a zero result is
     * worked out again on every call.
     */
    private static int navigationBarHeight;

    public static int dpToPx(final float dp) {
        // With density 2.75 (440 dpi / 160), 16 dp gives round(44.0) = 44 px.
        return Math.round(getDensity() * dp);
    }

    public static int getNavigationBarHeight(Context context) {
        if (context == null) {
            return 0;
        } else if (navigationBarHeight > 0) {
            return navigationBarHeight;
        } else if (context instanceof Activity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Activity activity = (Activity) context;
            DisplayMetrics realMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(realMetrics);
            final int screenHeight = realMetrics.heightPixels;
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(realMetrics);
            final int realScreenHeight = realMetrics.heightPixels;

            if (realScreenHeight > screenHeight) {
                navigationBarHeight = realScreenHeight - screenHeight;
            }
            return navigationBarHeight;
        } else {
            // Other contexts read the system navigation_bar_height dimensions instead.
            navigationBarHeight = computeNavigationBarHeight(context);
            return navigationBarHeight;
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T findViewOf(Activity activity, int id) {
        return (T) activity.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T findViewOf(View view, int id) {
        return (T) view.findViewById(id);
    }

    public static String formatDuration(long duration) {
        // Splits milliseconds into days, hours of the day and minutes of the hour: 93,780,000 ms
        // gives 1 day, 2 hours and 3 minutes.
        long minutes = duration / 1000 / 60 % 60;
        long hours = duration / 1000 / 60 / 60 % 24;
        long days = duration / 1000 / 60 / 60 / 24;

        // The days are prefixed with a marker so that a zero day count and its unit can be cut out of the text
        final long likelyRandomDays = 1000500000;
        String result = HSApplication.getAppContext().getString(R.string.acb_charging_report_overcharge_time,
                likelyRandomDays + String.valueOf(days), String.valueOf(hours), String.valueOf(minutes));

        // With a nonzero day count, removing the marker leaves the plain number of days in the
        // text.
        if (days != 0) {

            return result.replace(String.valueOf(likelyRandomDays), "");
        } else {

            // With zero days, the first "1000" found starts the marked day number; the cut runs
            // back over digits before it, then forward over that number and the non-digits after
            // it, up to the next digit. For a text like "<marker>0d 2h 3m" this leaves "2h 3m".
            for (int i = 0; i < result.length(); i++) {
                if (result.startsWith("1000", i)) {
                    int start = i - 1;
                    while (start >= 0 && isDigit(result.charAt(start))) {
                        start--;
                    }
                    int end = i;
                    while (end < result.length() && isDigit(result.charAt(end))) {
                        end++;
                    }
                    while (end < result.length() && !isDigit(result.charAt(end))) {
                        end++;
                    }

                    return result.substring(0, start + 1) + result.substring(end, result.length());
                }
            }
            // Reached only when the marker is not found in the formatted text.
            return result.replace(String.valueOf(likelyRandomDays), "");
        }

    }

    public static void showToastResource(final int message, final int duration) {
        final String messageString = HSApplication.getAppContext().getString(message);
        showToast(messageString, duration);
    }

    public static void showToast(final String message, final int duration) {
        Runnable showToastRunnable = new Runnable() {
            @Override
            public void run() {

                // The Toast is created on the first call only, with that call's duration; later
                // calls change only its text, so the first duration stays.
                if (toast == null) {
                    toast = Toast.makeText(HSApplication.getAppContext(), message, duration);
                    TextView textView = toast.getView() == null ? null : (TextView) toast.getView().findViewById(android.R.id.message);
                    if (textView != null) {
                        textView.setGravity(Gravity.CENTER);
                    }
                }
                toast.setText(message);
                toast.show();
            }
        };
        // Posting to the main looper lets callers on any thread show a toast.
        mainHandler.post(showToastRunnable);
    }

    public static boolean isKeyguardLocked() {
        KeyguardManager keyguardManager = (KeyguardManager) HSApplication.getAppContext().getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.inKeyguardRestrictedInputMode();

    }

    public static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    /**
     * isLocked is the fallback result: reflection errors are printed and that value is returned
     * unchanged.
     */
    public static boolean isKeyguardLockedCompat(Context context, boolean isLocked) {

        KeyguardManager manager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        try {
            Method method = KeyguardManager.class.getDeclaredMethod("isKeyguardLocked");
            method.setAccessible(true);
            isLocked = (boolean) method.invoke(manager);

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return isLocked;

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isRtl() {
        Resources resources = HSApplication.getAppContext().getResources();
        // Before API 17 the layout direction is always treated as left to right.
        if (!IS_JELLY_BEAN_MR1) {
            return false;
        }
        return resources.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    @SuppressLint("PrivateApi")
    public static boolean hasNavigationBar(Context context) {
        // From KitKat on, the system config_showNavigationBar value decides, forced to false when
        // qemu.hw.mainkeys is "1"; any reflection or lookup error keeps the default of true, and a
        // permanent menu key always gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            boolean hasNavigationBar = true;
            try {
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getDeclaredMethod("get", String.class);
                get.setAccessible(true);
                String qemu = (String) get.invoke(null, "qemu.hw.mainkeys");
                Resources res = context.getResources();
                int resourceId = res.getIdentifier("config_showNavigationBar", "bool", "android");
                if (resourceId != 0) {
                    boolean hasNav = res.getBoolean(resourceId);
                    if ("1".equals(qemu)) hasNav = false;

                    hasNavigationBar = hasNav;
                }

            } catch (Throwable e) {
            }

            if (ViewConfiguration.get(context).hasPermanentMenuKey()) {
                return false;
            }

            return hasNavigationBar;
        } else {
            // Before KitKat a navigation bar is assumed exactly when there is no permanent menu
            // key.
            return !ViewConfiguration.get(context).hasPermanentMenuKey();
        }
    }

    public static float getDensity() {
        if (cachedDensity > 0) {
            return cachedDensity;
        }

        // Density is dpi over 160: 480 dpi gives 3.0.
        cachedDensity = HSApplication.getAppContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        return cachedDensity;
    }

    private static int computeNavigationBarHeight(Context context) {
        if (context == null) {
            return 0;
        }
        int navigationBarHeight = 0;
        Resources resources = context.getResources();
        if (!hasNavigationBar(context)) {
            Logger.debug("DeviceUtils", "no navbar");
            return 0;
        }

        // The portrait dimension is tried first, then the landscape one; the height stays 0 if
        // neither exists.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            navigationBarHeight = resources.getDimensionPixelSize(resourceId);
        } else {

            resourceId = resources.getIdentifier("navigation_bar_height_landscape", "dimen", "android");
            if (resourceId > 0) {
                navigationBarHeight = resources.getDimensionPixelSize(resourceId);
            }
        }
        return navigationBarHeight;
    }

    public static boolean isScreenOn2() {

        PowerManager powerManager = (PowerManager) HSApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
        return powerManager.isScreenOn();
    }
}

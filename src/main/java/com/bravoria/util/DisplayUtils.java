/*
 * Gathers static helpers for screen density and size, relative time text, locale-aware value
 * lookup, activity launching, lock-screen state and touch hit-testing. Most of them read resources
 * through the application context from HSApplication rather than a caller's context. Some build on
 * each other: dpToPx relies on the cached density from getDensity, and getStringValue falls
 * through to getLocalizedValue, which picks its keys from getLocale. isKeyguardLocked looks up its
 * method through ReflectionCache.
 */
package com.bravoria.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.bravoria.call.R;
import com.bravoria.call.config.CallManager;
import com.bravoria.call.themes.Theme;
import com.tormerio.app.analytics.EventLogger;
import com.tormerio.app.framework.HSApplication;
import com.tormerio.commons.utils.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class DisplayUtils {

    public static final boolean isBeforeJellyBean = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
    public static final boolean isJellyBeanMr2OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    public static final boolean isLollipopOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    /**
     * Zero until getDensity first runs. After that any positive value is reused, so a density
     * change during the life of the process is not picked up.
     */
    private static float cachedDensity;

    private static final Pattern TRIM_PATTERN = Pattern.compile("^[\\s|\\p{javaSpaceChar}]*(.*)[\\s|\\p{javaSpaceChar}]*$");

    private static int cachedScreenWidth = 0;
    private static int cachedScreenHeight = 0;

    public static float getDensity() {
        if (cachedDensity > 0) {
            return cachedDensity;
        }

        // Density is dpi over the 160 dpi baseline: a 480 dpi screen gives 3.0, so dpToPx(16)
        // returns 48.
        cachedDensity = HSApplication.getAppContext().getResources().getDisplayMetrics().densityDpi / 160f;

        return cachedDensity;
    }

    public static int dpToPx(float dp) {
        return Math.round(getDensity() * dp);
    }

    public static int getMinScreenSize(Context context) {
        if (context == null) {
            // With no context, a size of 1080 pixels is assumed.
            return 1080;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);

        // The shorter side is returned, so the result is the same in portrait and landscape.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Scans Theme.getThemes() in order. The first theme with a matching id wins, and null means no
     * theme matched.
     */
    public static Theme findThemeById(int id) {
        for (Theme theme : Theme.getThemes()) {
            if (theme.getId() == id) {
                return theme;
            }
        }

        return null;
    }

    public static String formatTimeAgo(long sentTimeMs) {
        long currentTimeMs = System.currentTimeMillis();

        // Under ten minutes the text is a minute count: 210 seconds ago gives 3. Twenty seconds
        // ago, or any time in the future, comes out as 1 through Math.max.
        if (currentTimeMs - sentTimeMs < 10 * 60 * 1000) {
            return String.format(HSApplication.getAppContext().getString(R.string.acb_message_time_ago), Math.max(1, (currentTimeMs - sentTimeMs) / (60 * 1000)));
        } else if (DateUtils.isToday(sentTimeMs)) {
            // Older messages from today show the clock time and all others show only month and
            // day, both formatted in the default locale.
            DateFormat dateFormat = new SimpleDateFormat("h:mm aa");
            return dateFormat.format(sentTimeMs);
        } else {
            DateFormat dateFormat = new SimpleDateFormat("MM/dd");
            return dateFormat.format(sentTimeMs);
        }
    }

    public static String getLocalizedValue(Map<String, String> valueMap) {
        Locale locale = DisplayUtils.getLocale(HSApplication.getAppContext());

        // Tries the most specific key first. For English in the US it looks up en-US, then en,
        // then the Default entry, and returns null if none of them exist.
        String value = valueMap.get(locale.getLanguage() + "-" + locale.getCountry());

        if (value == null) {
            value = valueMap.get(locale.getLanguage());
        }

        if (value == null) {
            value = valueMap.get("Default");
        }

        return value;
    }

    public static String getStringValue(Map<String, ?> data, String key) {
        Object value = data.get(key);
        if (value instanceof String) {
            return (String) value;
        } else if (value == null) {
            return null;
        } else {
            // Any other non-String value is cast to a map. A missing key returns null,
            // and a value of another type throws ClassCastException.
            return DisplayUtils.getLocalizedValue((Map<String, String>) data.get(key));
        }
    }

    // Wrap Methods
    public static void startActivitySafely(Context context, Intent intent) {
        // Starting from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, which is added to the
        // caller's intent in place. A missing target, a denied permission or a null context is
        // logged instead of thrown.
        try {
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException | NullPointerException e) {
            Logger.error("StartActivity", "Cannot start activity: " + intent);
        }
    }

    public static void logScreenFlashTest(String reason) {
        if (CallManager.getInstance().enabled) {
            EventLogger.logEvent("ScreenFlash_Test",
                          "Reason", reason,
                          "Brand", Build.BRAND,
                          "Model", Build.MODEL,
                          "Version", String.valueOf(Build.VERSION.SDK_INT));
        }
    }

    /**
     * The passed keyguardLocked value is the fallback: if the reflective call to
     * KeyguardManager.isKeyguardLocked fails, that value comes back unchanged.
     */
    public static boolean isKeyguardLocked(Context context, boolean keyguardLocked) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Activity.KEYGUARD_SERVICE);
        try {
            Method m = ReflectionCache.getCachedMethod(KeyguardManager.class, "isKeyguardLocked");
            m.setAccessible(true);
            keyguardLocked = (Boolean) m.invoke(keyguardManager);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return keyguardLocked;
    }

    public static boolean isEventInsideView(View view, MotionEvent event) {
        boolean isInside = false;

        if (view != null) {
            Rect hitRect = new Rect();
            view.getDrawingRect(hitRect);
            int[] position = new int[2];
            view.getLocationOnScreen(position);
            // The drawing rect is in the view's own coordinates, so it is shifted by the view's
            // on-screen position to compare with the raw, screen-relative touch point. A null view
            // counts as outside.
            RectF rectF = new RectF(hitRect);
            rectF.offset(position[0], position[1]);
            isInside = rectF.contains(event.getRawX(), event.getRawY());
        }

        return isInside;
    }

    public static Locale getLocale(Context context) {
        Locale locale;
        // API 24 and later report a list of locales, and the first, preferred entry is used.
        if (Build.VERSION.SDK_INT >= 24) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = context.getResources().getConfiguration().locale;
        }

        return locale != null ? locale : Locale.getDefault();

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isRtlLayout() {
        Resources resources = HSApplication.getAppContext().getResources();
        // Below API 17 the layout direction is unavailable, so the result is false there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && resources.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}

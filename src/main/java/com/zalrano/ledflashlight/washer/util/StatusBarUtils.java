/*
 * Gives an activity a tinted status bar strip. On API 19 and above it adds a window flag, appends
 * to the decor view a view as tall as the system status_bar_height dimension filled with
 * transparent_black, and makes the content's first child fit system windows so it is padded below
 * the strip. applyStatusBarStyle skips full-screen windows and swallows any exception, for example
 * when content has no child and getChildAt(0) gives null.
 */
package com.zalrano.ledflashlight.washer.util;

import android.app.Activity;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.bravoria.call.R;

public class StatusBarUtils {

    public static boolean isFullScreen(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN)
                == WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    public static void setupTransparentStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= 19) {
            Window window = activity.getWindow();
            window.addFlags(67108864);
            // getIdentifier returns 0 when the dimension is absent, and getDimensionPixelSize then
            // throws Resources.NotFoundException.
            int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            int statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
            View view = new View(activity);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, statusBarHeight);
            view.setLayoutParams(params);
            view.setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent_black));
            ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
            // Each call appends another strip, so call it once per activity.
            decorView.addView(view);
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            ViewGroup chileView = (ViewGroup) content.getChildAt(0);
            chileView.setFitsSystemWindows(true);
            chileView.setClipToPadding(true);
        }
    }

    public static void applyStatusBarStyle(Activity activity) {
        if (isFullScreen(activity)) {
            return;
        }
        try {
            setupTransparentStatusBar(activity);
        } catch (Exception e) {
        }
    }
}

/*
 * Helpers for the charging screens. One makes the status bar translucent and paints a tinted strip
 * under it. The other detects Samsung devices on Android 4.2.2, which the settings screen gives a
 * layout without a toolbar.
 */
package com.tormerio.chargingalert;

import android.app.Activity;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class ChargingAlertUtils {
    public static void applyTranslucentStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // The height comes from the platform's own status_bar_height dimension, so the strip
            // matches the real bar.
            int id =  activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            int statusHeight = activity.getResources().getDimensionPixelSize(id);

            View back = new View(activity);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,//width of tintView
                    statusHeight//height of tintView
            );
            back.setLayoutParams(params);
            back.setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent_black));

            // The strip is added to the decor view, so it sits over the top of the window.
            ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();

            decorView.addView(back);

            // Takes the first child of the content frame, so the activity must already have called
            // setContentView. Fitting system windows pads that child below the translucent status
            // bar.
            ViewGroup mContentView = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            mContentView.setFitsSystemWindows(true);
            mContentView.setClipToPadding(true);
        }
    }

    public static boolean isSamsung422Device() {
        final String manufacturer = Build.MANUFACTURER;
        final String version = Build.VERSION.RELEASE;
        // The manufacturer is matched ignoring case. The release is matched by prefix, so "4.2.2"
        // and any longer release beginning with it both count.
        return
                "samsung".equalsIgnoreCase(manufacturer)
                && version.startsWith("4.2.2");
    }
}

/*
 * Replaces an activity toolbar's title with a custom styled TextView and installs the toolbar as
 * the support action bar. setupToolbar finds the toolbar by id and clears its built-in title. It
 * then builds the TextView through setToolbarTextMargins, which applies styleToolbarText first.
 * After that it sets the colours, background and elevation, and shows either an up button or the
 * launcher icon. getStatusBarHeight stands apart and reads the platform status bar dimension.
 */
package com.zalrano.ledflashlight.washer.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravoria.call.R;
import com.tormerio.app.framework.HSApplication;

public class ToolbarUtils {
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        if(context!=null){
            // Looks up the platform dimension by name. A missing resource gives id 0, and a null
            // context also leaves the result at 0.
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = context.getResources().getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }


    /**
     * setupToolbar with a white title and the action icon shown
     */
    public static void setupToolbar(AppCompatActivity activity, String title, Typeface typeface, int titleColor) {
        // Passes Color.WHITE as the text colour and always shows the up action. titleColor becomes
        // the toolbar background.
        ToolbarUtils.setupToolbar(activity, title, typeface, Color.WHITE, titleColor, true);
    }

    /**
     * setupToolbar with the given title text colour, background colour and optional action icon
     */
    public static void setupToolbar(AppCompatActivity activity, String title, Typeface typeface, int actionIconColor,
                                    int titleColor, boolean willShowActionIcon) {
        // The layout must contain a Toolbar with id action_bar. Java assertions are off by
        // default, so a missing view fails later with a NullPointerException instead.
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.action_bar);
        assert toolbar != null;
        // The empty title keeps the toolbar from drawing its own title beside the added TextView.
        toolbar.setTitle("");
        TextView titleTextView = new TextView(activity);
        setToolbarTextMargins(titleTextView, !willShowActionIcon);
        // Set after styleToolbarText has applied white, so the actionIconColor argument decides
        // the title text colour.
        titleTextView.setTextColor(actionIconColor);
        titleTextView.setText(title);
        if (typeface != null) {
            titleTextView.setTypeface(typeface);
        }
        toolbar.addView(titleTextView);
        toolbar.setBackgroundColor(titleColor);
        // This must come before the getSupportActionBar calls below, so that those calls act on
        // this toolbar.
        activity.setSupportActionBar(toolbar);
        // View elevation is only available from API 21.
        if (Utils.isApi21Plus) {
            toolbar.setElevation(activity.getResources().getDimensionPixelSize(com.sunspotmix.torch.R.dimen.app_bar_elevation));
        }

        if (willShowActionIcon) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            activity.getSupportActionBar().setHomeButtonEnabled(true);
        } else {
            // Without the up action, the launcher icon is shown in its place.
            activity.getSupportActionBar().setIcon(com.sunspotmix.torch.R.drawable.ic_launcher);
        }
    }

    public static void styleToolbarText(TextView titleTextView) {

        // The setTextAppearance(int) overload exists from API 23; older versions need the overload
        // that takes a Context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            titleTextView.setTextAppearance(com.sunspotmix.torch.R.style.ToolbarTextAppearance);
        } else {
            titleTextView.setTextAppearance(HSApplication.getAppContext(), com.sunspotmix.torch.R.style.ToolbarTextAppearance);
        }

        // Colour and size are set after the appearance, so they override the style.
        // setTextSize(float) is in sp, so this is 20sp.
        titleTextView.setTextColor(Color.WHITE);
        titleTextView.setTextSize(20f);
    }

    public static void setToolbarTextMargins(TextView titleTextView, boolean centerTitle) {
        styleToolbarText(titleTextView);
        //move title
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START);
        boolean isRtl = Utils.isRtl();
        // centerTitle is true when no up action is shown. In that case the margin is 30dp,
        // otherwise 16dp.
        int margin = centerTitle ? Utils.dpToPx(30f) : Utils.dpToPx(16f);
        // setMargins takes left and right values. In a right-to-left layout the margin therefore
        // goes on the right, which is the reading start there.
        int start = isRtl ? 0 : margin;
        int end = isRtl ? margin : 0;
        layoutParams.setMargins(start, 0, end, 0);
        titleTextView.setLayoutParams(layoutParams);
    }

}

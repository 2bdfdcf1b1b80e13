/*
 * Shows and hides one NotificationAccessGuideView as a floating system window. Each showWithText
 * hides the current view and builds a new one, full width, placed at the bottom or center
 * according to the access-guide config. It adds the view through the application's WindowManager.
 * hide removes it at once; the view itself calls hide on key presses and outside touches, and a
 * tap on it does too. view and showing are shared between these calls without locking.
 */
package com.bravoria.notification;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.bravoria.call.config.CallManager;
import com.bravoria.util.BrandChecks;
import com.tormerio.app.framework.HSApplication;

public class NotificationPopupManager {
    private static volatile NotificationPopupManager instance = null;
    private WindowManager windowManager;

    private Handler handler;
    private NotificationAccessGuideView view;
    private boolean showing = false;

    /**
     * new Handler() binds to the looper of the thread that first calls getInstance.
     */
    private NotificationPopupManager() {
        windowManager = (WindowManager) HSApplication.getAppContext()
                .getSystemService(Context.WINDOW_SERVICE);
        handler = new Handler();
    }

    public static NotificationPopupManager getInstance() {
        if (instance == null) {
            synchronized (NotificationPopupManager.class) {
                if (instance == null) {
                    instance = new NotificationPopupManager();
                }
            }
        }
        return instance;
    }

    public void show(Context context) {
        showWithText(context, null);
    }

    /**
     * Each call removes the view already showing, then builds a new one. A null or empty text keeps
     * the layout's default description. If adding fails, the error is printed and showing stays
     * unchanged.
     */
    public void showWithText(Context context, String text) {
        // Removing first keeps at most one guide window attached at a time.
        hide();
        try {
            view = new NotificationAccessGuideView(context);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Checks the manager's current view, not the clicked one, so a tap after an
                    // external hide does nothing.
                    if (NotificationPopupManager.this.view != null) {
                        if (showing) {
                            hide();
                        }
                    }
                }
            });
            if (!TextUtils.isEmpty(text)) {
                view.setDescText(text);
            }

            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.format = PixelFormat.TRANSLUCENT;
            // A brand check picks TYPE_TOAST instead of TYPE_PHONE as the window type.
            layoutParams.type = BrandChecks.isHuawei ?
                    WindowManager.LayoutParams.TYPE_TOAST : WindowManager.LayoutParams.TYPE_PHONE;
            if (CallManager.getInstance().getConfig().getAccessGuideConfig().isBottomTip()) {
                layoutParams.gravity = Gravity.BOTTOM;
            } else {
                layoutParams.gravity = Gravity.CENTER;
            }
            // NOT_TOUCH_MODAL lets touches outside the window reach what lies behind it, and
            // WATCH_OUTSIDE_TOUCH delivers ACTION_OUTSIDE so the view can close itself.
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
            windowManager.addView(view, layoutParams);
            showing = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hide() {
        if (view != null && showing) {
            try {
                // Drops any pending messages posted to the handler before the view is removed.
                handler.removeCallbacksAndMessages(null);
                // If removal throws, view and showing keep their values, so the next hide tries
                // again.
                windowManager.removeViewImmediate(view);
                view = null;
                showing = false;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}

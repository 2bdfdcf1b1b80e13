/*
 * Shows this layout as a separate full-screen, translucent phone-type window attached directly to
 * the WindowManager, and removes it again in hide. The visible flag guards both calls, so a
 * repeated show or hide does nothing. How long the window stays depends on keepTime. A
 * non-negative value posts a delayed hide on the handler. A negative value registers a receiver
 * that hides the window when the screen turns off or the home key closes system dialogs, and hide
 * unregisters that receiver.
 */
package com.zalrano.ledflashlight.washer.lockscreen.view;

import com.tormerio.commons.utils.Logger;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.RelativeLayout;


/**
 * A full-screen window that is added through the WindowManager.
 * FloatingWindow cannot show twice.
 */
public class FloatingWindow extends RelativeLayout{

    protected WindowManager windowManager;
    /**
     * True only between a successful addView and removeView, and isShown reports this flag.
     */
    protected boolean visible;
    /**
     * Applied to this view at each show, so it must be set before show is called.
     */
    protected int systemUiVisibility;
    /**
     * Built without a looper argument, so it posts to the looper of the thread that constructs the
     * view.
     */
    protected Handler handler = new Handler();
    /**
     * Lets hide unregister only a receiver that show registered, because unregistering an unknown
     * receiver throws.
     */
    private boolean receiverRegistered;

    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.log("onReceive(), screen broadcast receiver, intent action = " + intent.getAction());
            // USER_PRESENT is in the filter, but here it only reaches the log line.
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                hide();
            } else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
                String reason = intent.getStringExtra("reason");
                Logger.log("ACTION_CLOSE_SYSTEM_DIALOGS, reason = " + reason);
                // Any other reason for closing system dialogs leaves the window shown.
                if (reason != null && reason.equals("homekey")) {
                    hide();
                }
            }
        }
    };

    protected WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

    public FloatingWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Hide the FloatingWindow.
     */
    public void hide() {
        if (visible) {
            windowManager.removeView(this);
            visible = false;
            if (receiverRegistered) {
                getContext().unregisterReceiver(screenReceiver);
                receiverRegistered = false;
            }
        }
    }

    /**
     * Show the FloatingWindow.
     *
     * @param keepTime time(in milliseconds) to keep view shown, a negative value keeps it shown until the screen turns off or the home key is pressed.
     */
    public void show(final long keepTime) {
        try {
            if (!visible) {
                setSystemUiVisibility(systemUiVisibility);
                // visible is set only after addView returns, so a SecurityException from addView
                // leaves the window marked hidden.
                windowManager.addView(this, layoutParams);
                visible = true;
                // A keepTime of 0 still goes through the handler and hides the window on the
                // handler's next pass.
                if (keepTime >= 0) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hide();
                        }
                    }, keepTime);
                } else {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(Intent.ACTION_SCREEN_OFF);
                    filter.addAction(Intent.ACTION_USER_PRESENT);
                    filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                    getContext().registerReceiver(screenReceiver, filter);
                    receiverRegistered = true;
                }
            }
        } catch (SecurityException e) {
            //ignore
        }
    }

    /**
     * Delay (in milliseconds) to show the Floating Window, keep window shown for keepTime (in milliseconds).
     */
    public void showDelayed(final long delayTime, final long keepTime) {
        // With a positive delay, the visible check runs only when the runnable runs, so a window
        // already shown by then is not added again.
        if (delayTime <= 0) {
            show(keepTime);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    show(keepTime);
                }
            }, delayTime);
        }
    }

    public void removeListeners() {
        // Calls super directly, which bypasses any subclass overrides of these setters.
        super.setOnTouchListener(null);
        super.setOnKeyListener(null);
    }

    @Override
    public boolean isShown() {
        return visible;
    }

    @Override
    public void setOnKeyListener(OnKeyListener keyListener) {
        super.setOnKeyListener(keyListener);
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        super.setOnTouchListener(listener);
    }
}

/*
 * Clears the keyguard so that a task UnlockTaskRunner holds can run once the user unlocks.
 * startIfKeyguardLocked waits 100 ms on the caller's looper, checks the lock again, and starts
 * this activity in a new task. The activity sets FLAG_DISMISS_KEYGUARD and, at its first draw,
 * schedules its own finish: after one second if still locked, at once if not.
 */
package com.tormerio.chargingreport.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

/**
 * Asks the system to dismiss the keyguard and finishes itself shortly after being drawn.
 */
public class DismissKeyguardActivity extends Activity {

    private Handler handler = new Handler();
    private ViewTreeObserver.OnPreDrawListener preDrawListener;

    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    public static void startIfKeyguardLocked(final Context context) {
        // new Handler() uses the calling thread's looper, so the caller must be on a thread that
        // has one.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (DeviceUtils.isKeyguardLockedCompat(context, false)) {
                    Intent intent = new Intent(context, DismissKeyguardActivity.class);
                    // NEW_TASK is needed because the context passed in may not be an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        context.startActivity(intent);
                    } catch (IllegalArgumentException e) {
                    }
                }
                handler.removeCallbacks(this);
            }
        }, 100L);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);

        preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself at once, so the finish is scheduled only for the
                // first draw.
                getWindow().getDecorView().getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                // A device still locked at first draw keeps the activity open for 1000 ms;
                // otherwise it finishes at once.
                handler.postDelayed(finishRunnable, DeviceUtils.isKeyguardLockedCompat(DismissKeyguardActivity.this, false) ? 1000L : 0L);
                return true;
            }
        };
        getWindow().getDecorView().getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

}

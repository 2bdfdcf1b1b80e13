/*
 * Opens a transparent, untitled, fullscreen window that asks the system to dismiss the keyguard,
 * then closes itself. launchIfAllowed starts it only while a secure keyguard is reported. The
 * first pre-draw pass schedules finish, after 1000 ms if the keyguard is still secure and at once
 * otherwise.
 */
package com.zalrano.ledflashlight.washer.lockscreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import com.zalrano.ledflashlight.washer.util.Utils;

public class DismissKeyguardActivity extends Activity {

    private ViewTreeObserver.OnPreDrawListener preDrawListener;

    private Handler handler = new Handler();

    private Runnable finishRunnable = new Runnable() {
        @Override public void run() {
            finish();
        }
    };

    public static void launchIfAllowed(Context context) {
        if (Utils.isKeyguardSecure(context, false)) {
            Intent intent = new Intent(context, DismissKeyguardActivity.class);
            // NEW_TASK is required because the caller may be a non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);

        preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                // onPreDraw runs before every frame, so the listener removes itself to schedule
                // finish only once.
                getWindow().getDecorView().getViewTreeObserver()
                           .removeOnPreDrawListener(preDrawListener);
                handler.postDelayed(finishRunnable,
                                    Utils.isKeyguardSecure(DismissKeyguardActivity.this, false)
                                    ? 1000 : 0);
                // Returning true lets this frame draw.
                return true;
            }
        };
        getWindow().getDecorView().getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

}

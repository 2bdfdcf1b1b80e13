/*
 * Opens the system screen for setting a new lock password for a result and, 500 ms later, shows a
 * guide panel at the bottom of the screen in a system window above it. The panel is added only
 * when overlay drawing is allowed, and it slides in once its height is known. It slides out and is
 * removed when its close icon or back is pressed, when a system-dialog close broadcast arrives for
 * home, recents, lock or assist, or when the settings screen returns. After that return, the
 * activity finishes 350 ms later, once the 300 ms removal has run. The broadcast receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.zalrano.ledflashlight.washer;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.tormerio.app.framework.HSApplication;
import com.sunspotmix.torch.R;

public class CloseSysLockGuideActivity extends Activity {
    private Handler handler = new Handler();
    private View overlayView;
    private WindowManager windowManager;
    private String startFrom;

    @SuppressLint("NewApi")
    private boolean canDrawOverlay() {
        // Before API 23 there is no runtime overlay permission, so drawing is treated as allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this);
    }

    private void showOverlay() {
        if (!canDrawOverlay()) {
            return;
        }
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.format = PixelFormat.TRANSLUCENT;
        // TYPE_PHONE places the panel above other apps, and FLAG_NOT_TOUCH_MODAL lets touches
        // outside it reach the settings screen beneath.
        params.type = WindowManager.LayoutParams.TYPE_PHONE;
        params.gravity = Gravity.BOTTOM;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        // The view is reused while it is still held; hideOverlay clears it after removal, so the
        // next show inflates a fresh one.
        if (overlayView == null) {
            overlayView = LayoutInflater.from(HSApplication.getAppContext().getApplicationContext()).inflate(R.layout.layout_close_system_lock_view, null);
        }

        overlayView.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideOverlay();
            }
        });

        // Focus is needed for the key listener below to receive the back key.
        overlayView.setFocusableInTouchMode(true);
        overlayView.requestFocus();

        windowManager.addView(overlayView, params);

        // Slide the overlay in from the bottom once its height is known
        overlayView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call so the slide-in runs once; the
                // method was renamed at API 16.
                if (Build.VERSION.SDK_INT >= 16) {
                    overlayView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    overlayView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // The panel starts shifted down by its own height, fully off the bottom edge, and
                // animates up to 0 over 500 ms.
                overlayView.setTranslationY(overlayView.getHeight());
                ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(overlayView,
                        PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0));
                objectAnimator.setDuration(500);
                objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                objectAnimator.start();
            }
        });
        overlayView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_BACK && KeyEvent.ACTION_UP == keyEvent.getAction()) {
                    hideOverlay();
                    return true;
                }
                return false;
            }
        });
    }

    private void hideOverlay() {
        if (overlayView != null) {
            ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(overlayView,
                    PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, overlayView.getHeight()));
            objectAnimator.setDuration(300);
            objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            objectAnimator.start();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Repeated calls, such as a broadcast followed by the activity result, each
                    // post a removal; the null check lets only the first remove the view.
                    if (overlayView != null) {
                        windowManager.removeView(overlayView);
                        overlayView.setOnTouchListener(null);
                        overlayView.setOnKeyListener(null);
                        overlayView = null;
                    }
                }
            }, 300);
        }
    }

    private BroadcastReceiver closeDialogsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                // Only these close reasons hide the panel; any other reason leaves it in place.
                if ("homekey".equals(reason) || "recentapps".equals(reason) || "lock".equals(reason) || "assist".equals(reason)) {
                    hideOverlay();
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs on any request code or result code; the 350 ms finish comes after the 300 ms
        // removal posted by hideOverlay.
        hideOverlay();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                finish();
            }
        }, 350L);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        Intent intent = getIntent();
        if (intent != null) {
            startFrom = intent.getStringExtra("START_FROM");
        }
        // Opens the system screen lock settings; the guide overlay is shown on top of it
        startActivityForResult(new Intent("android.app.action.SET_NEW_PASSWORD"), 1);
        IntentFilter closeDialogsFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(closeDialogsReceiver, closeDialogsFilter);

        // Delayed so the panel appears after the settings screen has been started.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showOverlay();
            }
        }, 500);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(closeDialogsReceiver);
    }
}

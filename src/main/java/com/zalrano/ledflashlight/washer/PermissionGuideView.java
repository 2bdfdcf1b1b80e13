/*
 * Shows a guide overlay as its own window through the WindowManager rather than inside an
 * activity. show builds the guide for a type, of which only 1 (a DialogueGuideView) is known. It
 * then fills window layout params by guide style, device brand and API level, adds the view and
 * calls showWithAnimation. The view starts invisible and turns visible only in the runnable that
 * showWithAnimation posts. It removes itself on a Back key release or a touch reaching
 * onTouchEvent, and on API 18 and lower after five seconds.
 */
package com.zalrano.ledflashlight.washer;

import com.tormerio.commons.utils.Logger;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.zalrano.ledflashlight.washer.manager.WindowManagerProvider;
import com.zalrano.ledflashlight.washer.resultpage.AnimationConstants;
import com.zalrano.ledflashlight.washer.util.DeviceBrand;
import com.zalrano.ledflashlight.washer.util.ToolbarUtils;
import com.zalrano.ledflashlight.washer.util.Utils;
import com.sunspotmix.torch.R;

public class PermissionGuideView extends FrameLayout {

    private WindowManager windowManager;
    protected boolean showContentImmediately;

    public static void show(Context context, int guideType, boolean showContentImmediately) {
        try {
            final PermissionGuideView guide = createGuide(context, guideType);
            guide.setShowContentImmediately(showContentImmediately);
            // params always comes from createLayoutParams(false), so FLAG_NOT_FOCUSABLE is never
            // set and the window can take key focus, which lets dispatchKeyEvent receive Back.
            WindowManager.LayoutParams params = null;
            if (params == null) {
                params = createLayoutParams(false);
            }
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.CENTER;

            // The cast holds because createGuide returns a DialogueGuideView for type 1 and throws
            // for any other type, and the catch below logs that exception.
            if (guideType == 1) {
                DialogueGuideView dialogueGuideView = (DialogueGuideView) guide;
                if (dialogueGuideView.isPanelStyle()) {
                    params.width = WindowManager.LayoutParams.MATCH_PARENT;
                    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    params.gravity = Gravity.BOTTOM;
                }

                if (dialogueGuideView.isFingerStyle()) {
                    params.width = WindowManager.LayoutParams.MATCH_PARENT;
                    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    params.gravity = Gravity.TOP;
                    // Places the top of a finger-style window a fixed fraction down the screen
                    // plus the status bar: a 1920 px screen with a 63 px status bar gives 627 + 63
                    // = 690 px.
                    params.y = (int) (Utils.getScreenHeight(context) * 0.3265625f) + ToolbarUtils.getStatusBarHeight(context);
                }
            }

            params.format = PixelFormat.TRANSLUCENT;
            // FLAG_NOT_TOUCH_MODAL passes touches outside the window to the windows behind it,
            // while FLAG_WATCH_OUTSIDE_TOUCH still sends this view an ACTION_OUTSIDE event, which
            // onTouchEvent treats as a dismiss.
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

            if (DeviceBrand.isHuawei) {
                params.type = WindowManager.LayoutParams.TYPE_TOAST;
            } else if (Build.VERSION.SDK_INT <= 18) {
                // On API 18 and lower the toast window type is used, and the guide is removed
                // 5,000 ms after show whatever the user does.
                guide.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        guide.removeFromWindow();
                    }
                }, 5 * 1000);
                params.type = WindowManager.LayoutParams.TYPE_TOAST;
            } else {
                params.type = WindowManager.LayoutParams.TYPE_PHONE;
            }
            guide.setLayoutParams(params);

            guide.addToWindow(params);
            guide.showWithAnimation();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("Error creating permission guide: " + e.getMessage());
        }
    }

    private static WindowManager.LayoutParams createLayoutParams(boolean focus) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.format = PixelFormat.TRANSLUCENT;
        params.type = WindowManager.LayoutParams.TYPE_PHONE;
        if (focus) {
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        return params;
    }

    private static PermissionGuideView createGuide(Context context, int guideType) {
        switch (guideType) {
            case 1:
                return new DialogueGuideView(context);
            default:
                throw new IllegalArgumentException("Unknown permission guide type.");
        }
    }

    public PermissionGuideView(Context context) {
        super(context);
        // Starts invisible so the window can be added before the content is placed;
        // showWithAnimation makes it visible after its delay.
        setVisibility(INVISIBLE);
        windowManager = WindowManagerProvider.getInstance().getWindowManager();

    }

    private void addToWindow(final WindowManager.LayoutParams params) {
        try {
            windowManager.addView(this, params);
        } catch (Exception e) {

        }
    }

    protected void removeFromWindow() {
        try {
            // Removal can run more than once, for example on Back and then from the five-second
            // timer; the catch keeps a second removeView on a detached view from throwing.
            windowManager.removeView(this);
        } catch (Exception e) {

        }
    }

    public void showWithAnimation() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                setVisibility(VISIBLE);
                View content = findViewById(R.id.permission_guide_content);
                if (content != null) {
                    // Moves the content below its resting place by its own height plus the
                    // navigation bar, then slides it to 0 over 300 ms: 400 px of content and a 96
                    // px bar start it 496 px down.
                    content.setTranslationY(content.getHeight() + Utils.getNavigationBarHeight(getContext()));
                    content.animate().translationY(0f).setDuration(300).setInterpolator(AnimationConstants.decelerateWeakInterpolator).start();
                }
            }
        }, showContentImmediately ? 0 : 800);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = true;
        // Only the release of Back dismisses the guide and is consumed; the Back press and every
        // other key go through normal dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            removeFromWindow();
        } else {
            result = super.dispatchKeyEvent(event);
        }

        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch that reaches this handler, inside or outside, removes the overlay; returning
        // false claims none of them.
        removeFromWindow();
        return false;
    }

    /**
     * Must be set before showWithAnimation, because the delay is read when the runnable is posted.
     */
    protected void setShowContentImmediately(boolean showContentImmediately) {
        this.showContentImmediately = showContentImmediately;
    }
}

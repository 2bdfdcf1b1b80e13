/*
 * Shows a notification guide panel with an entrance and exit animation over a dimming cover view.
 * On show, once layout has given the panel its height, the panel slides up by that height while
 * fading in, and the cover fades to 0.4 alpha, both over 520 ms. On hide, the panel slides back
 * down and both views fade out over 520 ms. The base hide runs from a handler post after the same
 * delay, so the window disappears only when the animation ends. The two flags below switch these
 * animated paths off when set to zero.
 */
package com.zalrano.ledflashlight.washer.lockscreen.view;

import com.tormerio.commons.utils.Logger;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.zalrano.ledflashlight.washer.util.AnimatorUtils;
import com.sunspotmix.torch.R;

public class NotificationGuideFloatingWindow extends FloatingWindow {

    private View coverView, guideView;
    /**
     * Both start non-zero, so animation is on by default; zero in showEnabled falls back to a
     * plain show, and zero in hideEnabled makes a visible window's hide return early.
     */
    private int showEnabled = 10, hideEnabled = 10;

    public NotificationGuideFloatingWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void hide() {
        // A window that is not showing has nothing to animate, so it goes straight to the base
        // hide.
        if (!visible) {
            super.hide();
            return;
        }

        if (hideEnabled == 0) {
            return;
        }

        // The panel moves down by its own height, the same offset show starts from, so exit
        // mirrors entry.
        Animator translateY = AnimatorUtils.createObjectAnimator(guideView,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, guideView.getHeight()),
                PropertyValuesHolder.ofFloat(View.ALPHA, 0f));
        translateY.setDuration(520);
        translateY.setInterpolator(new AccelerateDecelerateInterpolator());
        Logger.log("GuideView startHide");

        Animator fade = AnimatorUtils.createObjectAnimator(coverView,
                PropertyValuesHolder.ofFloat(View.ALPHA, 0f));
        fade.setDuration(520);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(translateY, fade);
        animatorSet.start();

        // The 520 ms delay matches both animators' duration, so the base hide lands as the slide
        // and fade finish.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.log("GuideView startCloseAnimation");
                NotificationGuideFloatingWindow.super.hide(); // Hide immediately, don't call NotificationGuideFloatingWindow#this.hide();
            }
        }, 520);
    }

    @Override
    public void show(long autoHideDelay) {
        // An already visible window is not re-animated; the base show still runs with the new
        // delay.
        if (visible || showEnabled == 0) {
            super.show(autoHideDelay);
            return;
        }

        super.show(autoHideDelay);
        Logger.log("GuideView startAnimation" + getHeight());
        // Right after show the panel may not be laid out yet and its height may be 0, so the start
        // offset is read in the first global layout pass.
        ViewTreeObserver vto = getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call, so the entrance runs once per
                // show; the removal method was renamed at JELLY_BEAN.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                Logger.log("GuideView startAnimation" + guideView.getHeight());
                // Start one panel height below its resting place and fully transparent, then
                // animate to offset 0 and alpha 1.
                guideView.setTranslationY(guideView.getHeight());
                guideView.setAlpha(0f);
                Animator translateY = AnimatorUtils.createObjectAnimator(guideView,
                        PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f),
                        PropertyValuesHolder.ofFloat(View.ALPHA, 1f));
                translateY.setDuration(520);
                translateY.setInterpolator(new AccelerateDecelerateInterpolator());

                // The cover is made visible at alpha 0 first so it dims in smoothly instead of
                // popping in.
                coverView.setAlpha(0f);
                coverView.setVisibility(VISIBLE);
                Animator fade = AnimatorUtils.createObjectAnimator(coverView,
                        PropertyValuesHolder.ofFloat(View.ALPHA, 0.4f));
                fade.setDuration(520);

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(translateY, fade);
                animatorSet.start();
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Both views are looked up once after inflation; show and hide dereference them, so the
        // inflated layout must contain both ids.
        coverView = findViewById(R.id.layout_cover);
        guideView = findViewById(R.id.notification_guide_layout);
    }
}

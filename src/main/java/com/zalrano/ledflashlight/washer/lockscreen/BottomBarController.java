/*
 * Moves a container up and down through its translationY and shows or hides a bottom icon layer.
 * All movement goes through the one shared animator field: each entry point cancels the current
 * animation before it builds a new one. onShow sets pendingHide while another animation runs, and
 * the next setBrightness animation to end runs the hide. A scroll animation that reaches the top
 * opens the phone on page 0 and the camera on other pages, then restores the starting position
 * after one second.
 */
package com.zalrano.ledflashlight.washer.lockscreen;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import com.tormerio.app.framework.HSApplication;
import com.zalrano.ledflashlight.washer.util.WebPageLauncher;
import com.zalrano.ledflashlight.washer.util.Utils;
import com.sunspotmix.torch.R;

public class BottomBarController implements ScreenEventListener {
    private ViewGroup container;
    Animator animator;
    private boolean pendingHide = false;
    private int initialTranslationY = 0;
    private ViewGroup bottomView;
    private ImageView icon;
    private int bottomPadding;

    public BottomBarController(ViewGroup container, ViewGroup iconLayerView) {
        this.container = container;
        // Adding 0.5 before the int cast rounds a non-negative translation to the nearest pixel,
        // for example 12.6 becomes 13.
        initialTranslationY = (int) (container.getTranslationY() + 0.5f);
        bottomView = iconLayerView;
        icon = (ImageView) bottomView.findViewById(R.id.bottom_icon);
        // Pads the icon by the navigation bar height so it sits above that bar; onSlide adds the
        // same value to its threshold.
        bottomPadding = Utils.getNavigationBarHeight(HSApplication.getAppContext());
        icon.setPadding(0, 0, 0, bottomPadding);
    }

    /**
     * f(x) = 0.5x² + 0.5x maps 0 to 0 and 1 to 1, and 0.5 to 0.375: movement starts at half speed
     * and speeds up toward the end.
     */
    class QuadraticInterpolator implements Interpolator{

        @Override
        public float getInterpolation(float input) {
            return (0.5f) * input * input + (0.5f) * input;
        }
    }

    private void animateHide() {
        if (animator != null) {
            animator.cancel();
        }
        animator = ObjectAnimator.ofFloat(container, View.TRANSLATION_Y, 0);
        animator.setInterpolator(new BounceInterpolator());
        animator.setDuration(500);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                // The check reads the shared field, so it tests whichever animator is current when
                // the callback runs, not necessarily this one.
                if (!animator.isRunning()) {
                    bottomView.setVisibility(View.GONE);
                }
            }
        });
        animator.start();
    }

    @Override
    public void onDismiss() {
        // Lets the parent intercept touches again, undoing the block set in onPageSelected.
        container.requestDisallowInterceptTouchEvent(false);
    }

    @Override
    public void setBrightness(float brightness) {
        if (animator != null) {
            animator.cancel();
        }
        // The float argument is used directly as the target translationY in pixels.
        animator = ObjectAnimator.ofFloat(container, View.TRANSLATION_Y, brightness);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(300);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                // Android calls onAnimationEnd after a cancel too, so a deferred hide also starts
                // when this animation is cut short.
                if (pendingHide) {
                    pendingHide = false;
                    animateHide();
                }
            }
        });
        animator.start();
    }

    @Override
    public void setOrientation(int orientation) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ObjectAnimator.ofFloat(container, View.TRANSLATION_Y, 0);
        animator.setInterpolator(new QuadraticInterpolator());
        // The int argument is used as the animation duration in milliseconds.
        animator.setDuration(orientation);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                if (!animator.isRunning()) {
                    bottomView.setVisibility(View.GONE);
                }
            }
        });
        animator.start();

    }

    @Override
    public void onPageSelected(int page) {
        // Stops the parent from taking over touch events while the bar is in use.
        container.requestDisallowInterceptTouchEvent(true);
        bottomView.setVisibility(View.VISIBLE);
        icon.setImageResource(page == 0 ? R.drawable.lock_screen_call_icon : R.drawable
                .lock_screen_camera_icon);
    }

    @Override
    public void onScrollChanged(final int duration, final int page) {
        if (animator != null) {
            animator.cancel();
        }
        // A negative duration starts nothing, but the earlier animation has already been
        // cancelled, so the container stays wherever it was.
        if (duration >= 0) {
            // Slides the container up by its full height, off the top edge.
            animator = ObjectAnimator.ofFloat(container, View.TRANSLATION_Y, -container
                    .getHeight());
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setDuration(duration);
            animator.addListener(new AnimatorListenerAdapter() {
                // onAnimationEnd also runs after a cancel, and this flag keeps an interrupted
                // slide from opening the phone or camera.
                private boolean cancelled = false;

                @Override public void onAnimationCancel(Animator animation) {
                    cancelled = true;
                }

                @Override public void onAnimationEnd(Animator animation) {
                    if (cancelled) {
                        return;
                    }
                    // The page chooses the same target as the icon set in onPageSelected. The
                    // container is hidden only if the launch reports success.
                    if (page == 0) {
                        if (WebPageLauncher.launchPhone(HSApplication.getAppContext())) {
                            container.setVisibility(View.INVISIBLE);
                        } else {
                            container.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (WebPageLauncher.launchCamera(HSApplication.getAppContext())) {
                            container.setVisibility(View.INVISIBLE);
                        } else {
                            container.setVisibility(View.VISIBLE);
                        }
                    }
                    // One second later resetPosition restores the starting translation and makes
                    // the container visible again, whether or not the launch worked.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            resetPosition();
                        }
                    }, 1000);

                }
            });
            animator.start();
        }
    }

    @Override
    public void onShow() {
        // Waits for the running animation to end rather than cancelling it.
        if (animator != null && animator.isRunning()) {
            pendingHide = true;
        } else {
            animateHide();
        }
    }

    @Override
    public void onSlide(int offsetY) {
        // The threshold is 50dp plus the navigation bar height. If dpToPx(50) gives 100 and
        // bottomPadding is 96, an offsetY of -250 makes the container follow the finger. An
        // offsetY of -100 snaps it to -196, but only when no animation is running.
        if (offsetY < -(Utils.dpToPx(50) + bottomPadding)) {
            if (animator != null && animator.isRunning()) {
                animator.cancel();
            }
            container.setTranslationY(offsetY);
        } else if (animator == null || !animator.isRunning()) {
            container.setTranslationY(-Utils.dpToPx(50) - bottomPadding);
        }
    }

    /**
     * Package-private so the delayed runnable in onScrollChanged can call it.
     */
    void resetPosition() {

        container.setTranslationY(initialTranslationY);
        container.setVisibility(View.VISIBLE);
    }
}

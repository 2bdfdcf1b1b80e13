/*
 * Builds ObjectAnimators for a view and hooks a shared listener onto them that records each
 * animator in a weak map while it runs. createObjectAnimator sets the target and values and then
 * calls addTracking. addTracking can also be applied to any other Animator. Because WeakHashMap
 * holds its keys weakly, an entry can also disappear once nothing else references the animator.
 */
package com.zalrano.ledflashlight.washer.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

import java.util.WeakHashMap;

public class AnimatorUtils {
    /**
     * Keys are the animators between start and end or cancel. Values are always null, since only
     * the key set matters.
     */
    static WeakHashMap<Animator, Object> activeAnimators = new WeakHashMap<>();
    static Animator.AnimatorListener trackingListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            activeAnimators.put(animation, null);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Cancel removes the entry as well. A cancelled animator also reports onAnimationEnd
            // afterwards, and the second remove does nothing.
            activeAnimators.remove(animation);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            activeAnimators.remove(animation);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {}
    };

    /**
     * Create an object animator with a set of PropertyValuesHolder, in a target
     */
    public static ObjectAnimator createObjectAnimator(View target, PropertyValuesHolder... values) {
        ObjectAnimator newObjectAnimator = new ObjectAnimator();
        newObjectAnimator.setTarget(target);
        newObjectAnimator.setValues(values);
        addTracking(newObjectAnimator);
        return newObjectAnimator;
    }

    /**
     * Add AnimationListener to animator, in order to add the animator in a WeakHashMap.
     */
    public static void addTracking(Animator animator) {
        animator.addListener(trackingListener);
    }
}

package com.zalrano.ledflashlight.washer.resultpage;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

/**
 * Interpolators shared by the guide views' animations.
 */
public class AnimationConstants {
    /** Constant speed. */
    public static final Interpolator linearInterpolator = new LinearInterpolator();
    /** Slows down gently towards the end. */
    public static final Interpolator decelerateWeakInterpolator = new DecelerateInterpolator(0.8f);
}

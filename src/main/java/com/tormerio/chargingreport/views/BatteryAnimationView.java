/*
 * Draws a white stroked frame and, inside it, a filled rectangle whose height is fillFraction of
 * the inner height. start animates that fraction from 0 to the battery level read from
 * BatteryMonitor and redraws on every animator tick. setIsOvercharged can change the fill colour
 * at any time, even mid-animation. Detaching cancels the animator so it stops invalidating a view
 * that is gone.
 */
package com.tormerio.chargingreport.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.tormerio.chargingreport.R;
import com.tormerio.libcharging.BatteryMonitor;

/**
 * A battery outline whose fill rises to the current level: green, or red when overcharged.
 */
public class BatteryAnimationView extends View {

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float fillFraction;
    private ValueAnimator animator;

    /** Inflated from the report layout. */
    public BatteryAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        // Four density-independent pixels, e.g. 12 px at density 3; onDraw also uses this width as
        // the frame's inset.
        framePaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        framePaint.setColor(0xFFFFFFFF);
        // Gives the fill its green colour before the first draw.
        setIsOvercharged(false);
    }

    /** Red fill when overcharged, green otherwise. */
    public void setIsOvercharged(boolean overcharged) {
        fillPaint.setColor(getResources().getColor(overcharged
                ? R.color.charging_report_battery_red : R.color.charging_report_battery_green));
        invalidate();
    }

    /** Fills from empty up to the battery level over one second. */
    public void start() {
        // A second start cancels the running animation, so only one animator writes fillFraction.
        if (animator != null) {
            animator.cancel();
        }
        // Negative levels are clamped to 0. Example: level 73 gives 0.73, so the fill stops at 73%
        // of the inner height.
        float level = Math.max(0, BatteryMonitor.getInstance().getLevel()) / 100f;
        animator = ValueAnimator.ofFloat(0f, level);
        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fillFraction = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insetting by the stroke width keeps the stroke, which is centred on the rectangle's
        // edge, inside the view's bounds.
        float inset = framePaint.getStrokeWidth();
        rect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawRect(rect, framePaint);
        // Keeps the bottom and the sides and moves the top up. Example: an inner height of 200 px
        // and fillFraction 0.5 fill the lower 100 px.
        rect.top = rect.bottom - rect.height() * fillFraction;
        canvas.drawRect(rect, fillPaint);
    }
}

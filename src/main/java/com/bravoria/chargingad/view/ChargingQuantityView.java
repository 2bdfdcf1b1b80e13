/*
 * Shows a whole-number percentage with a smaller percent sign and paints the text in two colours
 * split by a horizontal line that rises with progress. animateToValue runs one reusable 800 ms
 * animator whose update listener moves progress from 0 towards value/99 and redraws, and onDraw
 * turns progress into the split position. setTextValue applies a value at once when no animation
 * runs, or defers it to the end of the running one.
 */
package com.bravoria.chargingad.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;

public class ChargingQuantityView extends TypefacedTextView {
    private ValueAnimator animator;
    private int bottomColor;
    private float progress;
    private Paint paint;
    private PorterDuffXfermode xfermode;
    private int topColor;
    private int value;

    /**
     * The span covers only the trailing percent sign, shown at 48 dip; flag 33 is
     * SPAN_EXCLUSIVE_EXCLUSIVE. Value 85 gives the text 85% with the span over index 2 to 3.
     */
    private void updateText() {
        String percentStr = String.valueOf(this.value);
        SpannableString text = new SpannableString(percentStr + "%");
        text.setSpan(new AbsoluteSizeSpan(48, true), percentStr.length(), (percentStr + "%").length(), 33);
        setText(text);
    }

    public ChargingQuantityView(Context context, AttributeSet attr) {
        super(context, attr);
        this.paint = new Paint(1);
        this.xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        this.topColor = -1;
        this.bottomColor = -1;
        initPaint();
    }

    private void initPaint() {
        this.paint.setColor(-1);
        this.paint.setStyle(Paint.Style.FILL);
        setTextColor(-1);
        setAlpha(1.0f);
    }

    public void replay() {
        animateToValue(this.value);
    }

    public void animateToValue(final int targetValue) {
        // The animator and its update listener are built once; the listener reads the current
        // value, so every later call, replay() included, animates toward the latest target.
        if (this.animator == null) {
            this.animator = ValueAnimator.ofFloat(new float[]{0.0f, 1.0f});
            this.animator.setDuration(800);
            this.animator.setInterpolator(new FastOutSlowInInterpolator());
            this.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Progress reaches value/99 at the end, so 99 fills completely; halfway
                    // through with value 50 it is about 0.25.
                    ChargingQuantityView.this.progress = (((float) ChargingQuantityView.this.value) * ((Float) animation.getAnimatedValue()).floatValue()) / 99.0f;
                    ChargingQuantityView.this.invalidate();
                }
            });
        }
        // While an animation runs the call does nothing, so its target is not applied.
        if (!this.animator.isRunning()) {
            this.progress = 0.0f;
            this.value = targetValue;
            updateText();
            this.animator.start();
        }
    }

    public void setColors(int top, int bottom) {
        this.topColor = top;
        this.bottomColor = bottom;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isInEditMode()) {
            super.onDraw(canvas);
            return;
        }
        // Baseline plus the negative ascent is the top of the glyph box, and the split line moves
        // from pinY at progress 0 to textTop at progress 1. Baseline 100, ascent -80 and descent
        // 20 give textTop 40, and progress 0.5 puts the line at 70.
        float textBottom = ((float) getBaseline()) + getPaint().getFontMetrics().ascent;
        float textTop = getPaint().getFontMetrics().descent + textBottom;
        float pinY = (float) getBaseline();
        // At 0, or at 100 and above, the split spans the whole view height instead of the text.
        if (this.value <= 0 || this.value >= 100) {
            textTop = 0.0f;
            pinY = (float) getHeight();
        }
        // Tint the drawn text in two colours split at the current fill level
        int saveCount = canvas.saveLayer(0.0f, 0.0f, (float) canvas.getWidth(), (float) canvas.getHeight(), null, 31);
        super.onDraw(canvas);
        this.paint.setXfermode(this.xfermode);
        this.paint.setColor(this.topColor);
        canvas.drawRect(0.0f, 0.0f, (float) getWidth(), ((1.0f - this.progress) * (pinY - textTop)) + textTop, this.paint);
        this.paint.setColor(this.bottomColor);
        canvas.drawRect(0.0f, ((1.0f - this.progress) * (pinY - textTop)) + textTop, (float) getWidth(), (float) getHeight(), this.paint);
        this.paint.setXfermode(null);
        canvas.restoreToCount(saveCount);
    }

    /**
     * removeAllListeners drops end listeners from earlier calls but keeps the update listener, so
     * only the newest deferred value is applied when the animation ends.
     */
    public void setTextValue(final int newValue) {
        if (this.animator == null || !this.animator.isRunning()) {
            this.progress = ((float) newValue) / 99.0f;
            this.value = newValue;
            updateText();
            return;
        }
        this.animator.removeAllListeners();
        this.animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                ChargingQuantityView.this.progress = ((float) newValue) / 99.0f;
                ChargingQuantityView.this.value = newValue;
                ChargingQuantityView.this.updateText();
                // The listener removes itself so later runs, such as replay, do not apply the
                // value again.
                ChargingQuantityView.this.animator.removeAllListeners();
            }
        });
    }
}

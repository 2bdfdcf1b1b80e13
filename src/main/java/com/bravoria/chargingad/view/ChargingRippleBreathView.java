/*
 * Draws a white circle that grows from the bottom centre while its alpha rises and then falls,
 * over a 3160 ms linear animation. startBreathing restarts the animation from 0, and a view linked
 * by setBreathView is started once each time progress passes 0.6, so linked views ripple in
 * overlapping waves.
 */
package com.bravoria.chargingad.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.bravoria.chargingad.R;
import com.tormerio.app.framework.HSApplication;
import com.tormerio.commons.utils.Logger;

public class ChargingRippleBreathView extends View {
    private ValueAnimator animator;
    private ChargingRippleBreathView breathView;
    private Paint paint;
    private float progress;

    public ChargingRippleBreathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(-1);
        this.paint.setStrokeWidth(0.0f);
        this.animator = ValueAnimator.ofFloat(new float[]{0.0f, 1.0f});
        this.animator.setInterpolator(new LinearInterpolator());
        this.animator.setDuration(3160);
        this.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // Cleared whenever progress is at or below 0.6, which re-arms the trigger for each run
            // and each restart.
            private boolean breathTriggered;

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                ChargingRippleBreathView.this.progress = ((Float) animator.getAnimatedValue()).floatValue();
                ChargingRippleBreathView.this.invalidate();
                // Start the chained view once per cycle after 60% progress
                if (ChargingRippleBreathView.this.progress <= 0.6f) {
                    this.breathTriggered = false;
                } else if (!this.breathTriggered && ChargingRippleBreathView.this.breathView != null) {
                    this.breathTriggered = true;
                    Logger.debug("ChargingBreathView", "onAnimationUpdate() :breath.startAnimator()");
                    ChargingRippleBreathView.this.breathView.startBreathing();
                }
            }
        });
    }

    public void startBreathing() {
        this.progress = 0.0f;
        setVisibility(VISIBLE);
        // Cancelling first makes a call during a run restart from the beginning.
        this.animator.cancel();
        this.animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The radius is the distance from the bottom centre to a top corner of the view extended
        // upward by the title height: width 1080, height 1500 and title 100 give about 1689.
        float circleRadius = (float) Math.sqrt((double) ((((float) (HSApplication.getAppContext().getResources().getDimensionPixelOffset(R.dimen.charging_screen_title_height) + getHeight())) * ((float) (HSApplication.getAppContext().getResources().getDimensionPixelOffset(R.dimen.charging_screen_title_height) + getHeight()))) + ((((float) getWidth()) * ((float) getWidth())) / 4.0f)));
        // Alpha climbs linearly to 76 at progress 0.5 and back to 0, so progress 0.25 gives 38.
        int alpha = this.progress < 0.5f ? (int) (76.5f * this.progress * 2.0f) : (int) (76.5f * (1.0f - this.progress) * 2.0f);
        this.paint.setAlpha(alpha);
        canvas.drawCircle((float) (getWidth() / 2), (float) getHeight(), this.progress * circleRadius, this.paint);
    }

    public void setBreathView(ChargingRippleBreathView view) {
        this.breathView = view;
    }
}

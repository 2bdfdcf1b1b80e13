/*
 * Draws a 270-degree arc that turns while loading is set. A self-reposting runnable advances the
 * angle and invalidates each frame until stopLoading clears the flag and removes it.
 */
package com.ralraria.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A spinning arc shown while the full-screen ad loads.
 */
public class AdLoadingView extends View {
    private static final long FRAME_MS = 16;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private boolean loading;
    private float angle;

    private final Runnable spin = new Runnable() {
        @Override
        public void run() {
            if (loading) {
                // At 6 degrees every 16 ms, one turn takes 60 frames, about 0.96 s.
                angle = (angle + 6) % 360;
                invalidate();
                // Reposting stops once loading is false, which ends the chain.
                postDelayed(this, FRAME_MS);
            }
        }
    };

    /** Inflated from a layout. */
    public AdLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
    }

    /** Starts spinning. */
    public void startLoading() {
        // The guard keeps a second call from posting another chain, which would double the speed.
        if (!loading) {
            loading = true;
            post(spin);
        }
    }

    /** Stops spinning. */
    public void stopLoading() {
        loading = false;
        removeCallbacks(spin);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!loading) {
            return;
        }
        // The stroke is a tenth of the smaller side, and the oval is inset by a full stroke: a 100
        // by 100 view gives a 10 px stroke and bounds from 10 to 90.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        paint.setStrokeWidth(stroke);
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        canvas.drawArc(bounds, angle, 270, false, paint);
    }
}

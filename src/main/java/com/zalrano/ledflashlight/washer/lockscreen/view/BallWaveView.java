/*
 * Draws a filled sine wave across its width and animates it by advancing a phase on a
 * self-reposting 16 ms Runnable while waving is set. Callers set the height, speed and start
 * offset, call init() to apply the offset, then call startWave(). stopWave() clears the flag and
 * removes the pending frame. Progress only decides whether anything is drawn; how high the liquid
 * stands depends on where the parent places the view.
 */
package com.zalrano.ledflashlight.washer.lockscreen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A body of liquid with a moving wave on its top edge; its parent places its top at the fill level.
 */
public class BallWaveView extends View {
    private static final long FRAME_MS = 16;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int waveHeight;
    private float waveSpeed;
    private float offset;
    private float phase;
    private int progress;
    private boolean waving;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (waving) {
                // Each frame advances the phase by a tenth of the speed. Speed 2 adds 0.2 radians,
                // so a full period passes in about 31 frames, roughly half a second at 16 ms.
                phase += waveSpeed * 0.1f;
                invalidate();
                postDelayed(this, FRAME_MS);
            }
        }
    };

    /** A wave view with no parameters yet. */
    public BallWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The wave's height in pixels, its speed (phase step per frame / 0.1) and its start phase in turns. */
    public void setWaveParams(int height, float speed, float offset) {
        this.waveHeight = height;
        this.waveSpeed = speed;
        this.offset = offset;
    }

    /** The colour of the liquid. */
    public void setWaveColor(int color) {
        paint.setColor(color);
    }

    /** Starts the wave at its start phase. */
    public void init() {
        paint.setStyle(Paint.Style.FILL);
        // Offset is given in turns: 0.25 starts the wave a quarter period along, at pi/2 radians.
        // setWaveParams must come first, or the old offset is used.
        phase = (float) (offset * 2 * Math.PI);
    }

    /** Sets the wave moving. */
    public void startWave() {
        // The flag keeps a second call from posting a second frame loop, which would double the
        // speed.
        if (!waving) {
            waving = true;
            post(frame);
        }
    }

    /** Stops the wave. */
    public void stopWave() {
        waving = false;
        // Clearing the flag also stops a frame that is already running from posting again.
        removeCallbacks(frame);
    }

    /** The fill level, 0 to 100, that the liquid stands for. */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    /** The colour of the liquid for the current level. */
    public void setProgressColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // An unmeasured view, or progress of 0 or less, draws nothing.
        if (width == 0 || height == 0 || progress <= 0) {
            return;
        }
        path.reset();
        path.moveTo(0, height);
        // Sampled every 4 px. When the width is not a multiple of 4, the last sample before the
        // right edge joins the bottom corner by a straight line.
        for (int x = 0; x <= width; x += 4) {
            // y runs from 0 to twice waveHeight over one full sine period across the width. With
            // width 200, waveHeight 10 and phase 0, x 50 gives y 20 and x 150 gives y 0, the crest
            // at the top.
            float y = waveHeight + (float) (waveHeight * Math.sin(2 * Math.PI * x / width + phase));
            path.lineTo(x, y);
        }
        path.lineTo(width, height);
        path.close();
        canvas.drawPath(path, paint);
    }
}

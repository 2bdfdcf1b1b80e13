/*
 * Runs a frame loop through postOnAnimation while running is true. Each frame, step may add a
 * bubble at the bottom edge, moves every bubble up by its speed, and drops those wholly above the
 * top; onDraw then paints the list. start begins the loop once, stop ends it and clears the list,
 * and detaching calls stop. Subclasses can change paint, or turn spawning off to let the bubbles
 * drain.
 */
package com.tormerio.chargingreport.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Bubbles that rise from the bottom edge and vanish at the top, redrawn on each animation frame while started.
 */
public class BubbleAnimationView extends View {

    /** The paint the bubbles are drawn with. */
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Whether new bubbles rise; those already rising finish their way up either way. */
    protected boolean spawning = true;

    /**
     * Each entry holds x, y, radius and per-frame speed in pixels; the list is touched only by the
     * frame loop, stop and onDraw on the UI thread.
     */
    private final List<float[]> bubbles = new ArrayList<>();
    private final Random random = new Random();
    private boolean running;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            // Once stop has cleared running, the loop ends here without reposting itself.
            if (!running) {
                return;
            }
            step();
            invalidate();
            postOnAnimation(this);
        }
    };

    /** Inflated from a layout. */
    public BubbleAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0x80FFFFFF);
    }

    /** Starts the bubbles rising. */
    public void start() {
        // The flag keeps a second start from queuing a second loop, which would move the bubbles
        // twice per frame.
        if (!running) {
            running = true;
            postOnAnimation(frame);
        }
    }

    /** Stops the animation and clears the bubbles. */
    public void stop() {
        running = false;
        removeCallbacks(frame);
        bubbles.clear();
        invalidate();
    }

    private void step() {
        float density = getResources().getDisplayMetrics().density;
        // Allows at most 12 bubbles and on average one new bubble every ten frames, and only once
        // the view has a width. Radii run from 2 to 7 dp and speeds from 1 to 3 dp per frame.
        if (spawning && getWidth() > 0 && bubbles.size() < 12 && random.nextInt(10) == 0) {
            // x, y, radius, speed per frame
            bubbles.add(new float[]{random.nextFloat() * getWidth(), getHeight(),
                    (2 + random.nextInt(6)) * density, (1 + random.nextFloat() * 2) * density});
        }
        // Rising means lowering y. A bubble is removed once its lowest point, y + radius, is above
        // 0, e.g. radius 5 at y -6.
        for (Iterator<float[]> it = bubbles.iterator(); it.hasNext(); ) {
            float[] bubble = it.next();
            bubble[1] -= bubble[3];
            if (bubble[1] + bubble[2] < 0) {
                it.remove();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stop();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (float[] bubble : bubbles) {
            canvas.drawCircle(bubble[0], bubble[1], bubble[2], paint);
        }
    }
}

/*
 * A button that stays invisible after construction, except in the layout editor, until show() is
 * called; startReveal then sweeps a flash bitmap across it from left to right. The animator writes
 * revealProgress and invalidates, and onDraw paints the flash over the button's own drawing with
 * SRC_ATOP, so the flash appears only on pixels already drawn. startReveal reads the current width
 * and height, so the view must be laid out first.
 */
package com.zalrano.ledflashlight.washer.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.View;

import com.zalrano.ledflashlight.washer.util.Utils;
import com.sunspotmix.torch.R;

public class RevealFlashButton extends AppCompatButton {

    private final long revealDuration;
    private final long flashDuration;
    /**
     * A value of -1 means no sweep is in progress; during the animation the value runs from 0 to
     * 1.
     */
    float revealProgress = -1f;
    private Paint paint;
    private Bitmap flashBitmap;

    private Rect drawRect = new Rect();
    private int flashWidth;
    private int totalWidth;
    Animator revealAnimator;

    public RevealFlashButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources resources = context.getResources();
        revealDuration = resources.getInteger(R.integer.config_resultPageActionButtonRevealDuration);
        flashDuration = resources.getInteger(R.integer.config_resultPageActionButtonFlashDuration);
        if (!isInEditMode()) {
            setVisibility(INVISIBLE);
        }

        setTypeface(Typeface.DEFAULT);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);// software layer for xfermode drawing

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RevealFlashButton);
        float alpha = a.getFloat(0, 1f);
        a.recycle();
        paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // The alpha attribute, from 0 to 1, is scaled to 0 to 255; for example, 0.5 gives 127.
        paint.setAlpha((int) (alpha * 255f));
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        flashBitmap = Utils.loadBitmapOrPlaceholder(resources, com.bravoria.call.R.drawable.acb_phone_action_button_flash);
    }

    /**
     * The flash's right edge sits at progress times totalWidth. For example, with width 300 and
     * flashWidth 60, totalWidth is 360; at 0.5 the rect spans 120 to 180, at 0 it lies fully left
     * of the view, and at 1 it lies fully past the right edge.
     */
    private void drawFlash(Canvas canvas) {
        int currentX = (int) (revealProgress * totalWidth);
        drawRect.set(currentX - flashWidth, 0, currentX, getHeight());
        canvas.drawBitmap(flashBitmap, null, drawRect, paint);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void startReveal() {
        // width:height = bitmap.width:bitmap.height
        flashWidth = (int) (getHeight() * (1f * flashBitmap.getWidth() / flashBitmap.getHeight()));
        // Adding flashWidth lets the strip start fully off the left edge and end fully off the
        // right. For example, height 48 with a 100x200 bitmap gives flashWidth 24.
        totalWidth = getWidth() + flashWidth;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                revealProgress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Resetting the sentinel and invalidating erases the last flash frame; this also
                // runs when the animator is cancelled.
                revealProgress = -1f;
                revealAnimator = null;
                invalidate();
            }
        });
        animator.setDuration(flashDuration);
        animator.setInterpolator(PathInterpolatorCompat.create(0.45f, 0.87f, 0.76f, 0.88f));
        animator.start();
        revealAnimator = animator;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (isInEditMode()) {
            return;
        }

        if (revealProgress >= 0f) {
            drawFlash(canvas);
        }
    }
}

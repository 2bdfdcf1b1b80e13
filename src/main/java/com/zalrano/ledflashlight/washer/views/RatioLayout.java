/*
 * A FrameLayout that derives one side from the other using the integer ratio
 * ratioWidth:ratioHeight. Mode 0 takes the width and computes the height, mode 1 takes the height
 * and computes the width, and any other mode leaves the specs untouched.
 */
package com.zalrano.ledflashlight.washer.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.sunspotmix.torch.R;

public class RatioLayout extends FrameLayout {
    private static final int MODE_W = 0;
    private static final int MODE_H = 1;
    private int mode = -1;
    private int ratioWidth = 1;
    private int ratioHeight = 1;

    public RatioLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RatioLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RatioLayout);
        // Attribute indexes 0 to 2 hold the mode and the two ratio terms, which default to width
        // mode and 1:1.
        this.mode = a.getInt(0, MODE_W);
        this.ratioWidth = a.getInt(1, 1);
        this.ratioHeight = a.getInt(2, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize returns the spec's size for EXACTLY and AT_MOST and returns 0 for
        // UNSPECIFIED; that size then becomes the base side.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        if (this.mode == MODE_W) {
            int width = getMeasuredWidth();
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            // Integer math truncates, and ratioWidth must be non-zero. For example, width 1080 at
            // 16:9 gives 1080*9/16 = 607.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((this.ratioHeight * width) / this.ratioWidth, MeasureSpec.EXACTLY);
        } else if (this.mode == MODE_H) {
            int height = getMeasuredHeight();
            // Here ratioHeight is the divisor. For example, height 900 at 4:3 gives a width of
            // 4*900/3 = 1200.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec((this.ratioWidth * height) / this.ratioHeight, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

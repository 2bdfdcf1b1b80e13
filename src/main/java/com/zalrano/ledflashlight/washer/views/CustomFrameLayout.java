/*
 * A FrameLayout that, when its width is exact, fixes its height to the width times a ratio read
 * from XML.
 */
package com.zalrano.ledflashlight.washer.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.sunspotmix.torch.R;

public class CustomFrameLayout extends FrameLayout {

    private float aspectRatio;

    public CustomFrameLayout(Context context) {
        this(context, null);
    }

    public CustomFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CustomFrameLayout);
        // Index 0 of the styleable; a missing attribute gives 1.0, which makes the layout square.
        aspectRatio = array.getFloat(0, 1.0f);
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Only an EXACTLY width is used; with AT_MOST or UNSPECIFIED the parent's height spec
        // passes through unchanged. For example, width 400 with ratio 0.75 gives a height of
        // exactly 300, and the int cast truncates any fraction.
        if (widthMode == MeasureSpec.EXACTLY) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (aspectRatio * width), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

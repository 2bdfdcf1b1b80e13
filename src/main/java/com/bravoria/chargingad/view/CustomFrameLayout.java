/*
 * A FrameLayout whose height follows its width through a styleable ratio, default 1.0, whenever
 * the width is exact.
 */
package com.bravoria.chargingad.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.bravoria.chargingad.R;

public class CustomFrameLayout extends FrameLayout {
    private float lengthWidthRatio;

    public CustomFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        this.lengthWidthRatio = context.obtainStyledAttributes(attrs, R.styleable.AcbChargingAdCustomFrameLayout).getFloat(R.styleable.AcbChargingAdCustomFrameLayout_lengthWidthRatio, 1.0f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For example, an exact width of 1080 with ratio 0.5 measures at an exact height of 540;
        // any other width mode keeps the parent's height spec.
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        // With an exact width, the height follows from the configured ratio
        super.onMeasure(widthMeasureSpec, widthMode == View.MeasureSpec.EXACTLY ? View.MeasureSpec.makeMeasureSpec((int) (this.lengthWidthRatio * measuredWidth), View.MeasureSpec.EXACTLY) : heightMeasureSpec);
    }
}

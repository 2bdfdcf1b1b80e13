/*
 * A RecyclerView whose height is capped by the maxHeight XML attribute: a positive cap replaces
 * the parent's height constraint during measuring.
 */
package com.bravoria.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.bravoria.call.R;

public class MaxHeightRecyclerView extends RecyclerView {
    private int maxHeight;
    private int defaultMaxHeight = -1;

    public MaxHeightRecyclerView(Context context) {
        this(context, null);
    }

    public MaxHeightRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        // maxHeight stays 0, meaning no cap, in the layout editor or without XML attributes. A
        // missing attribute yields -1, which also means no cap.
        if (!isInEditMode() && attrs != null) {
            TypedArray styles = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightRecyclerView);
            maxHeight = styles.getDimensionPixelSize(R.styleable.MaxHeightRecyclerView_maxHeight, defaultMaxHeight);
            styles.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int newMeasureSpec = heightMeasureSpec;
        if (maxHeight > 0) {
            // For example, maxHeight 300px with the parent offering EXACTLY 500px becomes AT_MOST
            // 300, so the list is measured at no more than 300px.
            newMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, newMeasureSpec);
    }
}

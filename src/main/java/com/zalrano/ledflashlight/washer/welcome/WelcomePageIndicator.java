/*
 * A row of three dot images tracking the welcome pager. onFinishInflate builds the dots once the
 * view is inflated, and setIndex moves the selected drawable from the old dot to the new one.
 */
package com.zalrano.ledflashlight.washer.welcome;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalrano.ledflashlight.washer.util.Utils;
import com.sunspotmix.torch.R;

import java.util.ArrayList;

public class WelcomePageIndicator extends LinearLayout {
    private int selectedIndex;
    private ArrayList<ImageView> dots;

    public WelcomePageIndicator(Context context) {
        this(context, null);
    }

    public WelcomePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WelcomePageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dots = new ArrayList<ImageView>();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // selectedIndex starts at 0, so the first dot is drawn selected.
        for (int i = 0; i < 3; i++) {
            ImageView iv = new ImageView(getContext());

            // With 5 dp on each side, adjacent dots sit 10 dp apart.
            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(Utils.dpToPx(5.0f), 0, Utils.dpToPx(5.0f), 0);
            iv.setLayoutParams(layoutParams);
            iv.setImageResource(i == this.selectedIndex ? R.drawable.indicator_item_selected : R.drawable.indicator_item_unselected);
            this.dots.add(iv);
            addView(iv);
        }
    }

    /**
     * Passing the same index does nothing. The index must be 0 to 2 and inflation must be
     * finished, since both dots are fetched from the list and an index outside it throws.
     */
    public void setIndex(int index) {
        if (this.selectedIndex != index) {
            this.dots.get(this.selectedIndex).setImageResource(R.drawable.indicator_item_unselected);
            this.dots.get(index).setImageResource(R.drawable.indicator_item_selected);
            this.selectedIndex = index;
        }
    }
}

/*
 * Makes every page scroll run for one stored duration in milliseconds: 5000 unless setDuration
 * changes it. Both startScroll overloads are overridden to pass that value to Scroller.
 */
package com.zalrano.ledflashlight.washer.welcome;

import android.content.Context;
import android.widget.Scroller;

public class FixedDurationScroller extends Scroller {
    private int duration = 5000;

    public FixedDurationScroller(Context context) {
        super(context);
    }

    public void setDuration(int time) {
        duration = time;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, duration);
    }

    // The requested duration is ignored in favour of the fixed one
    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, this.duration);
    }
}

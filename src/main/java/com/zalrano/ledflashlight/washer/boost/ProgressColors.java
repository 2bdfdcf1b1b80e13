/*
 * Maps a memory-usage percentage to a colour resource and resolves it to a colour int through the
 * application context.
 */
package com.zalrano.ledflashlight.washer.boost;

import android.support.v4.content.ContextCompat;

import com.sunspotmix.torch.R;
import com.tormerio.app.framework.HSApplication;

/**
 * The colour of a memory-usage level, in the bands of the lock screen's wave ball.
 */
public class ProgressColors {
    /** Green below 40 %, orange below 80 %, red from 80 % on. */
    public static int colorForLevel(int level) {
        // Each band starts at its lower bound: 39 gives green, 40 and 79 give orange, 80 gives
        // red. Values below 0 are green and values above 100 are red.
        int color = level < 40 ? R.color.clean_app_green : level < 80 ? R.color.clean_app_orange : R.color.clean_app_red;
        return ContextCompat.getColor(HSApplication.getAppContext(), color);
    }
}

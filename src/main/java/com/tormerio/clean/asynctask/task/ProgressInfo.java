/*
 * Holds one scan update: the processed count, the total, and the HSBoost just handled.
 */
package com.tormerio.clean.asynctask.task;

import com.tormerio.clean.HSBoost;

public class ProgressInfo {
    public HSBoost boost;
    public int processed;
    public int total;

    public ProgressInfo(int p, int t, HSBoost r) {
        processed = p;
        total = t;
        boost = r;
    }
}

// Stand-in for Amazon's DTB (Transparent Ad Marketplace) SDK, which no registry serves at the version these slices come from.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a bid request; this stand-in answers "no bid" (onFailure, posted).
 */
class DtbAdScheduler {
    private final DtbAdRequestParameters parameters;
    private boolean stopped;

    /** A scheduler for the request. */
    DtbAdScheduler(DtbAdRequestParameters parameters) {
        this.parameters = parameters;
    }

    /** Refreshes automatically; ignored here. */
    void setAutoRefresh() {
    }

    /** The refresh interval in seconds; ignored here. */
    void setAutoRefreshDuration(int seconds) {
    }

    /** Starts the request; the callback hears onFailure later. */
    void start() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!stopped && parameters.getCallback() != null) {
                    parameters.getCallback().onFailure("No bid");
                }
            }
        });
    }

    /** Stops the request. */
    void stop() {
        stopped = true;
    }
}

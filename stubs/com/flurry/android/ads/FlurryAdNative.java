// Stand-in for Flurry Ads 8.2.0 (com.flurry.android.ads.FlurryAdNative). fetchAd() answers "no fill"
// (onError FETCH, posted).
package com.flurry.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.Collections;
import java.util.List;

/**
 * A native ad of an ad space.
 */
public class FlurryAdNative {
    private FlurryAdNativeListener listener;

    /** An ad of the ad space. */
    public FlurryAdNative(Context context, String adSpace) {
    }

    /** Sets who hears the fetch result. */
    public void setListener(FlurryAdNativeListener listener) {
        this.listener = listener;
    }

    /** Fetches the ad; the listener hears onError(FETCH) later. */
    public void fetchAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(FlurryAdNative.this, FlurryAdErrorType.FETCH, 1);
                }
            }
        });
    }

    /** Frees the ad. */
    public void destroy() {
        // Only drops the listener, so a fetch already posted then reports nothing.
        listener = null;
    }

    /** The ad's assets. */
    public List<FlurryAdNativeAsset> getAssetList() {
        // Empty always, since no fetch here ever succeeds.
        return Collections.emptyList();
    }

    /** Tracks impressions and clicks on the view. */
    public void setTrackingView(View view) {
    }

    /** Stops tracking the view. */
    public void removeTrackingView() {
    }
}

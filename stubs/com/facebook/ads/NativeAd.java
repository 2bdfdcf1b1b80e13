// Stand-in for Facebook Audience Network 4.x (com.facebook.ads.NativeAd). loadAd() answers "no fill"
// (onError, posted), unless a test queued an ad with fillNextLoad().
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * A native ad: its texts and images once loaded.
 */
public class NativeAd implements Ad {
    private static final List<String[]> testFills = new ArrayList<>();

    private AdListener listener;
    private String[] assets;

    /** An ad of the placement. */
    public NativeAd(Context context, String placementId) {
    }

    /** For tests: the next load delivers an ad with these texts and image URLs. */
    public static synchronized void fillNextLoad(String title, String subtitle, String body, String callToAction,
                                                 String iconUrl, String coverUrl) {
        testFills.add(new String[]{title, subtitle, body, callToAction, iconUrl, coverUrl});
    }

    /** For tests: drops the queued ads. */
    public static synchronized void clearFills() {
        testFills.clear();
    }

    /** Sets who hears the load result and user events. */
    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Loads the ad; the listener hears onError (no fill) later. */
    public void loadAd(EnumSet<MediaCacheFlag> flags) {
        synchronized (NativeAd.class) {
            // Fills are shared by all instances and go, one per load, to loads in call order; a
            // load with none queued gets no fill.
            assets = testFills.isEmpty() ? null : testFills.remove(0);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (assets != null) {
                    listener.onAdLoaded(NativeAd.this);
                } else {
                    listener.onError(NativeAd.this, new AdError("No fill"));
                }
            }
        });
    }

    /** Frees the ad. */
    public void destroy() {
        // Only drops the listener, so a load already posted then reports nothing.
        listener = null;
    }

    /** Registers the view for impressions and clicks. */
    public void registerViewForInteraction(View view) {
    }

    /** Registers the views for impressions and clicks. */
    public void registerViewForInteraction(View view, List<View> clickableViews) {
    }

    /** Unregisters the views. */
    public void unregisterView() {
    }

    /** The title. */
    public String getAdTitle() {
        return asset(0);
    }

    /** The subtitle. */
    public String getAdSubtitle() {
        return asset(1);
    }

    /** The body. */
    public String getAdBody() {
        return asset(2);
    }

    /** The call-to-action text. */
    public String getAdCallToAction() {
        return asset(3);
    }

    /** The icon, null when none. */
    public Image getAdIcon() {
        return asset(4) != null ? new Image(asset(4)) : null;
    }

    /** The cover image, null when none. */
    public Image getAdCoverImage() {
        return asset(5) != null ? new Image(asset(5)) : null;
    }

    private String asset(int index) {
        return assets != null ? assets[index] : null;
    }

    /** An image of the ad. */
    public static class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        /** Where the image is. */
        public String getUrl() {
            return url;
        }
    }

    /** What the SDK fetches with the ad. */
    public enum MediaCacheFlag {
        NONE, IMAGE, VIDEO
    }
}

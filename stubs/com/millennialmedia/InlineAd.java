// Stand-in for the Millennial Media (Nexage) SDK 6.x (com.millennialmedia.InlineAd). request() answers
// "no fill" (onRequestFailed, posted).
package com.millennialmedia;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

/**
 * An inline (banner) ad shown in a container.
 */
public class InlineAd {
    private InlineListener listener;

    private InlineAd() {
    }

    /** An inline ad of the placement in the container. */
    public static InlineAd createInstance(String placementId, ViewGroup container) {
        return new InlineAd();
    }

    /** Sets who hears the request result; null for nobody. */
    public void setListener(InlineListener listener) {
        this.listener = listener;
    }

    /** Requests an ad; the listener hears onRequestFailed later. */
    public void request(InlineAdMetadata metadata) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRequestFailed(InlineAd.this, new InlineErrorStatus("No fill"));
                }
            }
        });
    }

    /** Told of an inline ad's request result and user events. */
    public interface InlineListener {
        /** The user left the app. */
        void onAdLeftApplication(InlineAd ad);

        /** The ad was clicked. */
        void onClicked(InlineAd ad);

        /** The ad collapsed. */
        void onCollapsed(InlineAd ad);

        /** The ad expanded. */
        void onExpanded(InlineAd ad);

        /** The request gave no ad. */
        void onRequestFailed(InlineAd ad, InlineErrorStatus status);

        /** The request gave an ad. */
        void onRequestSucceeded(InlineAd ad);

        /** The ad is resizing. */
        void onResize(InlineAd ad, int width, int height);

        /** The ad was resized. */
        void onResized(InlineAd ad, int width, int height, boolean toOriginalSize);
    }

    /** Why a request failed. */
    public static class InlineErrorStatus {
        private final String description;

        InlineErrorStatus(String description) {
            this.description = description;
        }

        /** What went wrong. */
        public String getDescription() {
            return description;
        }
    }

    /** What a request asks for. */
    public static class InlineAdMetadata {
        /** Sets the banner's size. */
        public InlineAdMetadata setAdSize(AdSize size) {
            return this;
        }
    }

    /** A banner's size. */
    public static class AdSize {
        /** A size in dp. */
        public AdSize(int width, int height) {
        }
    }
}

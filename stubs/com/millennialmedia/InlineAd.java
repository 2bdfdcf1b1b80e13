// Stand-in for the Millennial Media (Nexage) SDK 6.x (com.millennialmedia.InlineAd). request() answers
// "no fill" (onRequestFailed, posted), unless a test queued a banner with fillNextRequest().
package com.millennialmedia;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * An inline (banner) ad shown in a container.
 */
public class InlineAd {
    private static final List<String> testFills = new ArrayList<>();

    private final ViewGroup container;
    private InlineListener listener;

    private InlineAd(ViewGroup container) {
        this.container = container;
    }

    /** An inline ad of the placement in the container. */
    public static InlineAd createInstance(String placementId, ViewGroup container) {
        return new InlineAd(container);
    }

    /** For tests: the next request delivers a banner showing this text in its container. */
    public static synchronized void fillNextRequest(String text) {
        testFills.add(text);
    }

    /** Sets who hears the request result; null for nobody. */
    public void setListener(InlineListener listener) {
        this.listener = listener;
    }

    /** Requests an ad; the listener hears onRequestFailed (no fill) later. */
    public void request(InlineAdMetadata metadata) {
        final String fill;
        synchronized (InlineAd.class) {
            // Fills are shared by all instances and go, one per request, to requests in call
            // order.
            fill = testFills.isEmpty() ? null : testFills.remove(0);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Without a listener the taken fill is lost and nothing is added to the container.
                if (listener == null) {
                    return;
                }
                if (fill != null) {
                    // A fill adds a plain TextView to the container each time, so two filled
                    // requests on one container leave two views.
                    TextView banner = new TextView(container.getContext());
                    banner.setText(fill);
                    container.addView(banner);
                    listener.onRequestSucceeded(InlineAd.this);
                } else {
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

/*
 * Tracks when a vendor ad was loaded and measures its lifetime against either a subclass-set
 * expiryMillis or the request's expiry, posting expiry callbacks on the main thread. Click
 * listeners accumulate until release(), which also cancels this ad's pending expiry callbacks;
 * subclasses call notifyClicked() when their vendor reports a click.
 */
package net.vallara.ads.base;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * A loaded ad of some vendor: its request, its price and its lifetime.
 */
public abstract class Ad {
    /** Lifetime in ms from loading; 0 takes the vendor request's cache expiry. */
    protected long expiryMillis;
    private final VendorRequest vendorRequest;
    /**
     * Set when the object is constructed, so the lifetime counts from creation, not from when the
     * ad is shown.
     */
    private final long loadedTime = System.currentTimeMillis();
    private final List<ClickListener> clickListeners = new ArrayList<>();
    /** How long before the end of its lifetime an ad is said to be about to expire. */
    static final long WILL_EXPIRE_MILLIS = 60 * 1000;
    private final Handler expiryHandler = new Handler(Looper.getMainLooper());

    /** An ad loaded for the request. */
    public Ad(VendorRequest vendorRequest) {
        this.vendorRequest = vendorRequest;
    }

    /** The request this ad was loaded for. */
    public VendorRequest getVendorRequest() {
        return vendorRequest;
    }

    /** The price of the ad (its vendor's cpm). */
    public float getCpm() {
        return vendorRequest != null ? vendorRequest.getCpm() : 0f;
    }

    /** Whether the ad's lifetime is over. */
    public boolean isExpired() {
        long lifetime = getLifetime();
        // A lifetime of 0 means no expiry, so such an ad is never expired; e.g. with a lifetime of
        // 3600000 ms, 3600001 ms after loading gives true.
        return lifetime > 0 && System.currentTimeMillis() - loadedTime > lifetime;
    }

    private long getLifetime() {
        return expiryMillis > 0 ? expiryMillis : vendorRequest != null ? vendorRequest.getExpiryMillis() : 0;
    }

    /** Tells the listener, on the main thread, when the ad is about to expire and when it has; nothing for an ad with no lifetime. */
    public void setExpiryListener(final ExpiryListener listener) {
        long lifetime = getLifetime();
        if (lifetime <= 0) {
            return;
        }
        // Time left may already be negative; Math.max(0, …) then runs the callbacks at once. E.g.
        // lifetime 600000 ms and 100000 ms elapsed: left is 500000, the will-expire call fires
        // after 440000 ms and the expired call after 500000 ms.
        long left = loadedTime + lifetime - System.currentTimeMillis();
        // Each call posts two new runnables and removes none, so calling it twice notifies twice;
        // release() removes them all.
        expiryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onAdWillExpire(Ad.this);
            }
        }, Math.max(0, left - WILL_EXPIRE_MILLIS));
        expiryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onAdExpired(Ad.this);
            }
        }, Math.max(0, left));
    }

    /** Adds a listener told of clicks on this ad. */
    public void setClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** Tells the click listeners that the user clicked the ad. */
    protected void notifyClicked() {
        // Iterates a copy, so a listener may add listeners during its callback without a
        // ConcurrentModificationException.
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            listener.onAdClicked(this);
        }
    }

    /** Frees what the ad holds. */
    protected void release() {
        clickListeners.clear();
        // Passing null removes every pending runnable of this ad's own handler, so no expiry
        // callback fires after release.
        expiryHandler.removeCallbacksAndMessages(null);
    }

    /** Told when an ad's lifetime nears its end and when it is over. */
    public interface ExpiryListener {
        /** The ad is over its lifetime and should be replaced. */
        void onAdExpired(Ad ad);

        /** The ad expires within a minute. */
        void onAdWillExpire(Ad ad);
    }

    /** Told when the user clicks an ad. */
    public interface ClickListener {
        /** The ad was clicked. */
        void onAdClicked(Ad ad);
    }
}

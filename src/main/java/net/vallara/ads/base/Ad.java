package net.vallara.ads.base;

import java.util.ArrayList;
import java.util.List;

/**
 * A loaded ad of some vendor: its request, its price and its lifetime.
 */
public abstract class Ad {
    /** Lifetime in ms from loading; 0 takes the vendor request's cache expiry. */
    protected long expiryMillis;
    private final VendorRequest vendorRequest;
    private final long loadedTime = System.currentTimeMillis();
    private final List<ClickListener> clickListeners = new ArrayList<>();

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
        long lifetime = expiryMillis > 0 ? expiryMillis : vendorRequest != null ? vendorRequest.getExpiryMillis() : 0;
        return lifetime > 0 && System.currentTimeMillis() - loadedTime > lifetime;
    }

    /** Adds a listener told of clicks on this ad. */
    public void setClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** Tells the click listeners that the user clicked the ad. */
    protected void notifyClicked() {
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            listener.onAdClicked(this);
        }
    }

    /** Frees what the ad holds. */
    protected void release() {
        clickListeners.clear();
    }

    /** Told when the user clicks an ad. */
    public interface ClickListener {
        /** The ad was clicked. */
        void onAdClicked(Ad ad);
    }
}

/*
 * Wraps a NativeAdHolder as a lock-screen row of the ad type, stamped with the time it was
 * created.
 */
package com.zalrano.ledflashlight.washer.lockscreen.item;

/**
 * The ad row of the notification page.
 */
public class AdItem extends LockerItem {
    /** Whether the ad has been shown (bound to a row). */
    public boolean selected;

    private final NativeAdHolder adHolder;
    /**
     * Taken when the row is made, so the ad sorts among notifications by its creation time.
     */
    private final long time = System.currentTimeMillis();

    /** The row of the held ad. */
    public AdItem(NativeAdHolder adHolder) {
        this.adHolder = adHolder;
    }

    /** The held ad. */
    public NativeAdHolder getAdHolder() {
        return adHolder;
    }

    @Override
    public int getType() {
        return TYPE_AD;
    }

    @Override
    public long getTime() {
        return time;
    }
}

package com.zalrano.ledflashlight.washer.lockscreen.item;

/**
 * A row of the lock screen's notification page.
 */
public abstract class LockerItem {
    /** A notification row. */
    public static final int TYPE_NOTIFICATION = 1;
    /** An ad row. */
    public static final int TYPE_AD = 2;
    /** The clear-all row. */
    public static final int TYPE_CLEAR = 3;

    /** The row type: 1 a notification, 2 an ad, 3 the clear-all row. */
    public abstract int getType();

    /** When the row's content was posted, for the newest-first order. */
    public abstract long getTime();
}

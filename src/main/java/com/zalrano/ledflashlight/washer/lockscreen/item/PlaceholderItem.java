/*
 * The clear-all row: every instance equals every other, and its time of 0 keeps it after posted
 * items in a newest-first order.
 */
package com.zalrano.ledflashlight.washer.lockscreen.item;

/**
 * The clear-all row at the end of the notification page.
 */
public class PlaceholderItem extends LockerItem {
    @Override
    public int getType() {
        return TYPE_CLEAR;
    }

    @Override
    public long getTime() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PlaceholderItem;
    }

    @Override
    public int hashCode() {
        return TYPE_CLEAR;
    }
}

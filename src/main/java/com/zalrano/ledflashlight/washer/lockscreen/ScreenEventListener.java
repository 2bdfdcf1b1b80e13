/*
 * Callbacks for lock screen events: show and dismiss, page selection, slide and scroll, brightness
 * and orientation.
 */
package com.zalrano.ledflashlight.washer.lockscreen;

public interface ScreenEventListener {
    void onDismiss();

    void onPageSelected(int page);

    void onScrollChanged(int x, int y);

    void onShow();

    void onSlide(int offset);

    void setBrightness(float brightness);

    void setOrientation(int orientation);
}

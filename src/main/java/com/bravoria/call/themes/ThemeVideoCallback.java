package com.bravoria.call.themes;

/**
 * Told when a theme video shows its first frame.
 */
public interface ThemeVideoCallback {
    /** The first frame of the video is on screen. */
    void onVideoRenderingStart();
}

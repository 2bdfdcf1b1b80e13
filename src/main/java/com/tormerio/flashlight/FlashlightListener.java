package com.tormerio.flashlight;

/**
 * Listener of the shared flashlight {@link Flashlight}.
 */
public interface FlashlightListener {
    /** Called on the main thread when the flashlight turns on (true) or off (false). */
    void onFlashlightChanged(boolean on);
}

package com.tormerio.flashlight;

/**
 * Listener of the shared flashlight {@link c}.
 */
public interface e {
    /** Called on the main thread when the flashlight turns on (true) or off (false). */
    void a(boolean on);
}

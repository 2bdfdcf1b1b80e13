/*
 * Holds one instance, created eagerly, whose init does nothing, so the start-up call
 * getInstance().init() only loads the class.
 */
package com.tormerio.app.background;

/**
 * The framework's background work; the app schedules none through it, so there is nothing to set up at start.
 */
public class BackgroundManager {
    /**
     * Made when the class loads, so getInstance never returns null and needs no lock.
     */
    private static final BackgroundManager INSTANCE = new BackgroundManager();

    /** The one instance. */
    public static BackgroundManager getInstance() {
        return INSTANCE;
    }

    /** Called once in the main process when the application is created. */
    public void init() {
    }
}

/*
 * Holds one instance, created eagerly, whose init is empty, so the start-up call
 * getInstance().init() has no effect.
 */
package com.tormerio.app.testAlert;

/**
 * The framework's test alerts; the app defines none, so there is nothing to set up at start.
 */
public class TestAlertManager {
    /**
     * Made when the class loads, so getInstance never returns null.
     */
    private static final TestAlertManager INSTANCE = new TestAlertManager();

    /** The one instance. */
    public static TestAlertManager getInstance() {
        return INSTANCE;
    }

    /** Called once in the main process when the application is created. */
    public void init() {
    }
}

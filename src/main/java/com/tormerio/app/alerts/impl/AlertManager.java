package com.tormerio.app.alerts.impl;

/**
 * The framework's alerts. They are shown on request (the rate alert), so there is nothing to set up at start.
 */
public class AlertManager {

    /** Called once in the main process when the application is created. */
    public static void init() {
    }
}

package com.tormerio.app.alerts;

/**
 * The framework's alerts as activities see them.
 */
public class AlertsManager {

    /** Called when an activity of the app is created; the alerts are shown on request only, so nothing waits for it. */
    public static void handleActivityCreated() {
    }
}

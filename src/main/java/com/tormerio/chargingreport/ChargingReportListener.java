package com.tormerio.chargingreport;

/**
 * The host app's side of the charging report: analytics and the report's closing.
 */
public interface ChargingReportListener {

    /** Called after a report screen has been started. */
    void dismissReport();

    /** Logs whether the report screen of the ad placement showed an ad. */
    void logAdShown(String placement, boolean shown);

    /** Logs an analytics event with its parameter names and values in turn. */
    void logEvent(String event, boolean flurry, String... parametersAndValues);
}

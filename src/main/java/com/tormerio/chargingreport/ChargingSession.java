/*
 * Holds the start time, start level and first full-charge time of one charging run as mutable
 * fields, and combines them with a given end time and level into a ChargingReport.
 */
package com.tormerio.chargingreport;

import com.tormerio.commons.utils.Logger;

/**
 * Representation of a charging session.
 */
public class ChargingSession {
    public long startTime;
    public int startLevel;

    /**
     * Time at which the battery became full, 0 if it has not.
     */
    public long fullChargeTime;

    public ChargingReport createReport(long endTime, int endLevel) {
        Logger.debug("ChargingReportManager", "create charging report : "
                + startTime + " , "
                + endTime + " , "
                + startLevel + " , "
                + endLevel);
        return new ChargingReport(startTime, startLevel, endTime, endLevel,
                fullChargeTime);
    }

    /**
     * Zeroes all three fields, so createReport after a reset starts from time 0 and level 0.
     */
    public void reset() {
        startTime = 0;
        startLevel = 0;
        fullChargeTime = 0;
    }

    @Override
    public String toString() {
        return "chargingTime = " + (System.currentTimeMillis() - startTime);
    }
}

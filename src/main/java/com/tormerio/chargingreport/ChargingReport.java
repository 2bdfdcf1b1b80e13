/*
 * Snapshot of one charging session: battery level and time at connection and at report, plus the
 * time the battery became full, or 0 when it never did. The getters derive durations from these
 * values, and calcChargingStatus classifies the session as over-charged, slow or good. It is
 * Parcelable so it can travel in intents.
 */
package com.tormerio.chargingreport;

import android.os.Parcel;
import android.os.Parcelable;

public class ChargingReport implements Parcelable {
    public static final Creator<ChargingReport> CREATOR = new Creator<ChargingReport>() {
        @Override
        public ChargingReport createFromParcel(Parcel source) {
            return new ChargingReport(source);
        }

        @Override
        public ChargingReport[] newArray(int size) {
            return new ChargingReport[size];
        }
    };

    /**
     * Status codes returned by calcChargingStatus.
     */
    public static final int GOOD = -1;
    public static final int OVER_CHARGE = 1;
    public static final int SLOW = 0;

    private final long timeWhenConnect;
    private final int batteryRemainingPercentageWhenConnect;
    private final long timeWhenReport;
    private final int batteryRemainingPercentageWhenReport;
    private final long fullChargingTime;//设备充满电的时间

    ChargingReport(long timeWhenConnect, int batteryRemainingPercentageWhenConnect, long timeWhenReport, int batteryRemainingPercentageWhenReport, long fullChargingTime) {
        this.timeWhenConnect = timeWhenConnect;
        this.batteryRemainingPercentageWhenConnect = batteryRemainingPercentageWhenConnect;
        this.timeWhenReport = timeWhenReport;
        this.batteryRemainingPercentageWhenReport = batteryRemainingPercentageWhenReport;
        this.fullChargingTime = fullChargingTime;
    }

    /**
     * Fields must be read in the same order writeToParcel writes them: long, int, long, int, long.
     */
    protected ChargingReport(Parcel in) {
        this.timeWhenConnect = in.readLong();
        this.batteryRemainingPercentageWhenConnect = in.readInt();
        this.timeWhenReport = in.readLong();
        this.batteryRemainingPercentageWhenReport = in.readInt();
        this.fullChargingTime = in.readLong();
    }

    /**
     * Over-charging takes precedence over slowness. Otherwise, a session not at 100% is slow when
     * its charging time before full exceeds perSeconds for each point gained. Example: 40% to 70%
     * over 3,600,000 time units with no full time gives 30 points. With perSeconds at 100,000 the
     * limit is 3,000,000, so the session is SLOW. Both arguments use the same units as the
     * timestamps.
     */
    public int calcChargingStatus(long maxDuration, long perSeconds) {
        if (getOverChargingDuration() > maxDuration) {
            return OVER_CHARGE;
        } else if (batteryRemainingPercentageWhenReport != 100 && getRealChargingDuration() > getChargingPercentage() * perSeconds) {
            return SLOW;
        } else {
            return GOOD;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getBeginningTime() {
        return timeWhenConnect;
    }

    /**
     * Elapsed time from connection to report, in the timestamps' units.
     */
    public long getChargingDuration() {
        return timeWhenReport - timeWhenConnect;
    }

    /**
     * percentage charged
     */
    public int getChargingPercentage() {
        // Negative when the level fell during the session.
        return batteryRemainingPercentageWhenReport - batteryRemainingPercentageWhenConnect;
    }

    public long getEndingTime() {
        return timeWhenReport;
    }

    /**
     * 已经满电了，还在继续充电的时长
     */
    public long getOverChargingDuration() {
        // A value of 0 means the battery never reached full, so there is no over-charging time.
        return fullChargingTime != 0 ? (timeWhenReport - fullChargingTime) : 0;
    }

    public long getRealChargingDuration() {
        // Stops at the moment of full charge when there is one, so time spent plugged in after
        // full does not make a session look slow.
        return fullChargingTime == 0 ? getChargingDuration() : fullChargingTime - timeWhenConnect;
    }

    @Override
    public String toString() {
        return "getOverChargingDuration = " + getOverChargingDuration() + "\n"
                + "getChargingPercentage = " + getChargingPercentage() + "\n"
                + "getChargingDuration = " + getChargingDuration();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor.
        dest.writeLong(this.timeWhenConnect);
        dest.writeInt(this.batteryRemainingPercentageWhenConnect);
        dest.writeLong(this.timeWhenReport);
        dest.writeInt(this.batteryRemainingPercentageWhenReport);
        dest.writeLong(this.fullChargingTime);
    }
}

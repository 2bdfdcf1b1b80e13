package com.zalrano.ledflashlight.washer.receiver;

import android.content.Context;
import android.content.Intent;

import com.zalrano.ledflashlight.washer.util.GuideAlertUtils;

/**
 * Counts each power-connected broadcast and then shows the charging alert, in that order; every
 * other action is ignored.
 */
public class PowerActionDispatcher {
    public static void dispatch(Context context, Intent intent) {
        switch(intent.getAction()) {
            case Intent.ACTION_POWER_CONNECTED:
                GuideAlertUtils.incrementPowerConnectTimes();
                GuideAlertUtils.showChargingAlert();
                break;
            default :
                break;
        }
    }
}

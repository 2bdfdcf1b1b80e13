/*
 * Starts CloseSysLockGuideActivity from any context with a START_FROM extra.
 * FLAG_ACTIVITY_NEW_TASK lets non-activity contexts launch it, and true is returned whenever
 * startActivity does not throw.
 */
package com.zalrano.ledflashlight.washer.util;

import android.content.Context;
import android.content.Intent;

import com.zalrano.ledflashlight.washer.CloseSysLockGuideActivity;

public class CloseSysLockGuideLauncher {

    public static boolean launchCloseSysLockGuide(Context context, String from) {
        Intent launchIntent = new Intent(context, CloseSysLockGuideActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.putExtra("START_FROM", from);
        context.startActivity(launchIntent);
        return true;
    }
}

/*
 * Hosts only a dialog: Rate stores the answered flag that AlertAgent checks and opens the store's
 * details page for this package. Any dismissal finishes the activity.
 */
package com.tormerio.app.alerts.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.sunspotmix.torch.R;
import com.tormerio.commons.utils.Preferences;

/**
 * The rate alert: asks the user to rate the app; "Rate" opens the app's store page, and either answer ends it.
 */
public class AlertActivity extends Activity {
    /**
     * The same key AlertAgent reads; only the positive button writes it.
     */
    public static final String PREF_RATE_ANSWERED = "hs.app.alerts.rate_answered";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.rate_alert_title, getString(R.string.app_name)))
                .setPositiveButton(R.string.rate_alert_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is stored before the store opens, so the alert is marked
                        // answered whether or not the store page appears.
                        Preferences.getDefault().putBoolean(PREF_RATE_ANSWERED, true);
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                })
                .setNegativeButton(R.string.rate_alert_later, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}

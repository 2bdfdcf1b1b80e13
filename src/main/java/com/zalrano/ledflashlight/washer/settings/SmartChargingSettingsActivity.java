/*
 * Shows one switch for smart charging. The switch is checked at creation when either charging
 * feature is both allowed by ConfigGate and turned on in ChargingModule. A tap passes the new
 * state to GuideAlertUtils and logs an enabled or disabled event, and the up arrow finishes the
 * activity.
 */
package com.zalrano.ledflashlight.washer.settings;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.tormerio.app.analytics.EventLogger;
import com.tormerio.libcharging.ChargingModule;
import com.zalrano.ledflashlight.washer.util.ConfigGate;
import com.zalrano.ledflashlight.washer.util.GuideAlertUtils;
import com.zalrano.ledflashlight.washer.util.Utils;
import com.sunspotmix.torch.R;

public class SmartChargingSettingsActivity extends AppCompatActivity {

    /**
     * Because && binds tighter than ||, this reads as (lock screen gate and module enabled) or
     * (report gate and report enabled). For example, lock screen gate off, report gate on and
     * report enabled gives true.
     */
    private boolean isSmartChargingEnabled() {
        return ConfigGate.isChargingLockScreenEnabled() && ChargingModule.isChargingModuleEnabled() ||
                ConfigGate.isChargingReportEnabled() && ChargingModule.isChargingReportEnabled();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smart_charging_settings_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_settings);
        toolbar.setTitle(R.string.smart_lock_setting_title_text);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        toolbar.setBackgroundColor(ContextCompat.getColor(this, com.bravoria.call.R.color.settings_activity_toolbar_bgn));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The arrow is mirrored for right-to-left layouts, then tinted white with SRC_ATOP so only
        // its opaque pixels change.
        Drawable backDrawable = getResources().getDrawable(R.drawable.back_arrow);
        if (Utils.isRtl()) {
            backDrawable = getResources().getDrawable(R.drawable.back_arrow_rtl);
        }
        backDrawable.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(backDrawable);

        final SwitchCompat smartLockSwitch = (SwitchCompat) findViewById(R.id.smart_lock_switch_compat);
        // The switch state is read once here and is not refreshed if the settings change while
        // this screen is stopped.
        smartLockSwitch.setChecked(isSmartChargingEnabled());
        smartLockSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The switch has already toggled when onClick runs, so isChecked gives the new
                // value, which is both saved and used to choose the logged event.
                GuideAlertUtils.setChargingAlertEnabled(smartLockSwitch.isChecked());
                if (smartLockSwitch.isChecked()) {
                    EventLogger.logEvent("Flashlight_ChargingEnabled_FromSettings");
                } else {
                    EventLogger.logEvent("Flashlight_ChargingDisabled_FromSettings");
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            isHandled = true;
        } else {
            isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }
}

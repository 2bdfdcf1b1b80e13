/*
 * Binds the charging switch. It starts checked when either charging reporting or the charging
 * module is enabled. A tap anywhere on the holder flips it, writes the new state to ChargingModule
 * and logs which way it went.
 */
package com.tormerio.chargingalert;

import android.annotation.TargetApi;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.tormerio.app.analytics.EventLogger;
import com.tormerio.libcharging.ChargingModule;

public class SmartLockSettingsBinder {
    @TargetApi(14)
    public static void bindSwitch(ViewGroup smartLockSettingsHolder) {
        final SwitchCompat switchCompat = (SwitchCompat) smartLockSettingsHolder.findViewById(R.id.smart_lock_switch_compat);
        switchCompat.setChecked(ChargingModule.isChargingReportEnabled() || ChargingModule.isChargingModuleEnabled());
        // findViewById also matches the view it is called on. When the holder passed in already
        // has this id, as in ChargingSettingsActivity, this returns the holder itself.
        RelativeLayout relativeLayout = (RelativeLayout) smartLockSettingsHolder.findViewById(R.id.smart_lock_settings_holder);
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state is read back from the switch after toggling, so the stored setting
                // and the logged event match what is shown.
                switchCompat.setChecked(!switchCompat.isChecked());
                ChargingModule.setChargingEnabled(switchCompat.isChecked());
                if (switchCompat.isChecked()) {
                    EventLogger.logEvent("Flashlight_ChargingEnabled_FromSettings");
                } else {
                    EventLogger.logEvent("Flashlight_ChargingDisabled_FromSettings");
                }
            }
        });
    }
}

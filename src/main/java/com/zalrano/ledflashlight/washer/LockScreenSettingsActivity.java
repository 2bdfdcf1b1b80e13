/*
 * Settings screen with a switch that turns the lock screen module on or off, and a row that opens
 * the guide for turning off the system lock screen. The switch is read from WasherSettings on
 * create and again on every resume, and each tap writes the new state back. onStart records the
 * module state and onStop compares against it, logging one enabled or disabled event for each
 * visible span in which the state changed.
 */
package com.zalrano.ledflashlight.washer;

import com.tormerio.app.analytics.EventLogger;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.app.framework.activity.HSAppCompatActivity;
import com.zalrano.ledflashlight.washer.util.CloseSysLockGuideLauncher;
import com.zalrano.ledflashlight.washer.util.WasherSettings;
import com.sunspotmix.torch.R;

public class LockScreenSettingsActivity extends HSAppCompatActivity {
    private SwitchCompat mLockScreenDisplaySwitch;
    private RelativeLayout turnOffHolder;
    /**
     * Snapshot taken in onStart. If the switch is turned on and back off before onStop, the two
     * states match and nothing is logged.
     */
    private boolean lockScreenEnabledAtStart;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_settings_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.lock_settings_toolbar);
        toolbar.setTitle(R.string.settings_activity_lock_screen_settings);
        toolbar.setTitleTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.white));
        toolbar.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(this,
                com.bravoria.call.R.color.settings_activity_toolbar_bgn));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mLockScreenDisplaySwitch = (SwitchCompat) findViewById(R.id.lock_screen_display_settings_switch);
        mLockScreenDisplaySwitch.setChecked(WasherSettings.isLockScreenModuleEnabled());
        mLockScreenDisplaySwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isChecked already reflects the new state inside a click listener, so the hint
                // counter goes up only when the user turns the switch on.
                if (mLockScreenDisplaySwitch.isChecked()) {
                    WasherSettings.incrementCount("ShowLockScreenGuideHint");
                }
                WasherSettings.setLockScreenEnabled(mLockScreenDisplaySwitch.isChecked());
            }
        });
        turnOffHolder = (RelativeLayout) findViewById(R.id.turn_off_settings_holder);
        turnOffHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the application context rather than this activity, with the source tag
                // "START_FROM_SETTINGS".
                CloseSysLockGuideLauncher.launchCloseSysLockGuide(HSApplication.getAppContext(), "START_FROM_SETTINGS");
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up button simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on resume so the switch matches changes made while this screen was hidden; for
        // example, LockScreenAlertFullScreenActivity also calls setLockScreenEnabled.
        mLockScreenDisplaySwitch.setChecked(WasherSettings.isLockScreenModuleEnabled());
    }

    @Override
    protected void onStart() {
        super.onStart();
        lockScreenEnabledAtStart = WasherSettings.isLockScreenModuleEnabled();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Both events come from comparing settings state, so changes made outside this screen
        // during the same visible span are logged here too.
        boolean lockScreenEnabledAtEnd = WasherSettings.isLockScreenModuleEnabled();
        if (lockScreenEnabledAtStart != lockScreenEnabledAtEnd) {
            if (lockScreenEnabledAtEnd) {
                EventLogger.logEvent("Flashlight_LockScreenEnabled_FromSettings");
            } else {
                EventLogger.logEvent("Flashlight_LockScreenDisabled_FromSettings");
            }
        }
    }
}

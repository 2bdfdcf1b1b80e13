/*
 * Settings screen for the call reminder, with a toolbar whose home button closes it. A switch
 * saves the reminder setting on every click and is re-read in onResume, so changes made elsewhere
 * show up. A second row opens the guide for turning off the system lock. onStart records the
 * setting and onStop compares it with the current value, so one enabled or disabled event is
 * logged per visible session only when the value actually changed.
 */
package com.zalrano.ledflashlight.washer;

import com.tormerio.app.analytics.EventLogger;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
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

public class CallerSettingsActivity extends HSAppCompatActivity {
    private SwitchCompat reminderSwitch;
    private RelativeLayout turnOffHolder;
    private boolean enabledOnStart;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.caller_settings_activity);

        Toolbar toolbar = findViewById(R.id.lock_settings_toolbar);
        toolbar.setTitle(R.string.settings_activity_call_remind);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        toolbar.setBackgroundColor(ContextCompat.getColor(this, com.bravoria.call.R.color.settings_activity_toolbar_bgn));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        reminderSwitch = findViewById(R.id.reminder_display_settings_switch);
        // Set here and again in onResume; the later read takes effect each time the screen returns
        // to the foreground.
        reminderSwitch.setChecked(WasherSettings.isCallReminderEnabled());
        reminderSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isChecked already reflects the new position when the click listener runs, so the
                // count goes up only when the user turns the reminder on.
                if (reminderSwitch.isChecked()) {
                    WasherSettings.incrementCount("ShowCallGuideHint");
                }
                WasherSettings.setCallReminderEnabled(reminderSwitch.isChecked());
            }
        });

        turnOffHolder = findViewById(R.id.turn_off_settings_holder);
        turnOffHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CloseSysLockGuideLauncher.launchCloseSysLockGuide(HSApplication.getAppContext(), "START_FROM_SETTINGS");
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Picks up changes to the setting made while this screen was paused.
        reminderSwitch.setChecked(WasherSettings.isCallReminderEnabled());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Baseline for onStop, so several toggles within one visit are judged only by their net
        // effect.
        enabledOnStart = WasherSettings.isCallReminderEnabled();
    }

    @Override
    protected void onStop() {
        super.onStop();
        boolean enabledNow = WasherSettings.isCallReminderEnabled();
        // For example, if the reminder is on at start and is switched off and then on again,
        // enabledNow equals enabledOnStart and nothing is logged.
        if (enabledOnStart != enabledNow) {
            if (enabledNow) {
                EventLogger.logEvent("Flashlight_CallReminderEnabled_FromSettings");
            } else {
                EventLogger.logEvent("Flashlight_CallReminderDisabled_FromSettings");
            }
        }

    }
}

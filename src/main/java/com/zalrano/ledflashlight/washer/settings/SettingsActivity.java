/*
 * Builds the settings hub. In onCreate, setupViews wires each row: when the matching ConfigGate
 * check passes the row opens its own screen on tap, and otherwise the row is hidden. onResume
 * re-syncs state that may have changed while other screens were on top: the notification switch,
 * three new badges, and the visibility of the screen flash, lock screen and charging rows. onStart
 * and onStop bracket each visible period and snapshot the notification toolbar setting, so a
 * change made in between is logged once as an analytics event. The view fields are filled in
 * setupViews, so onResume relies on onCreate having run first.
 */
package com.zalrano.ledflashlight.washer.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.bravoria.call.activity.InCallThemePreviewActivity;
import com.bravoria.call.CallAssistantPrefs;
import com.tormerio.app.analytics.EventLogger;
import com.tormerio.app.framework.activity.HSAppCompatActivity;
import net.vallara.common.config.ConfigStore;
import com.zalrano.ledflashlight.washer.CallerSettingsActivity;
import com.zalrano.ledflashlight.washer.LockScreenSettingsActivity;
import com.zalrano.ledflashlight.washer.manager.NotificationToolbar;
import com.zalrano.ledflashlight.washer.util.ConfigGate;
import com.zalrano.ledflashlight.washer.util.WasherSettings;
import com.sunspotmix.torch.R;

public class SettingsActivity extends HSAppCompatActivity {

    private Toolbar toolbar;
    /**
     * Kept as a field so onResume can push the stored setting back into it after the user returns
     * from other screens.
     */
    private SwitchCompat notificationSwitch;

    /**
     * These three badges are found in setupViews and are shown or hidden on every onResume.
     */
    private View callNewBadge;
    private View lockScreenNewBadge;
    private View screenFlashNewBadge;
    private View callReminderHolder;
    private View smartChargingHolder;
    private RelativeLayout lockScreenHolder;

    /**
     * Holds the value seen in onStart; onStop compares against it to detect a change made while
     * the screen was visible.
     */
    private boolean wasNotificationToolbarEnabled;

    private void setupViews() {
        setupToolbar();

        // When the gate is off, the row is hidden and gets no click listener.
        if (ConfigGate.isScreenFlashEnabled()) {
            findViewById(R.id.screen_flash_settings_holder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SettingsActivity.this,
                            InCallThemePreviewActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            findViewById(R.id.screen_flash_settings_holder).setVisibility(View.GONE);
        }

        // The call reminder row's visibility is set only here; onResume does not revisit it.
        callReminderHolder = findViewById(R.id.call_reminder_settings_holder);
        if (ConfigGate.isCallReminderEnabled()) {
            callReminderHolder.setVisibility(View.VISIBLE);
            callReminderHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SettingsActivity.this, CallerSettingsActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            callReminderHolder.setVisibility(View.GONE);
        }

        if (ConfigGate.isNotificationToolbarEnabled()) {
            findViewById(R.id.notification_reminder_settings_holder).setVisibility(View.VISIBLE);
            notificationSwitch = (SwitchCompat) findViewById(R.id.notification_reminder_settings_switch);
            notificationSwitch.setChecked(WasherSettings.isNotificationToolbarEnabled());
            // This is a click listener rather than a checked-change listener, so only user taps
            // write the setting, and setChecked in onResume does not call back here. By the time
            // onClick runs the switch has already toggled, so isChecked returns the new value.
            notificationSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WasherSettings.setNotificationToolbarEnabled(notificationSwitch.isChecked());
                    WasherSettings.markToolbarToggleTouched();
                    NotificationToolbar.getInstance().refreshNotification();
                }
            });
        } else {
            findViewById(R.id.notification_reminder_settings_holder).setVisibility(View.GONE);
        }

        // Nothing sets VISIBLE here when the gate passes; the row keeps its layout visibility
        // until onResume sets it from the same gate.
        lockScreenHolder = (RelativeLayout) findViewById(R.id.lock_screen_display_settings_holder);
        if (ConfigGate.isLockScreenEnabled()) {
            lockScreenHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SettingsActivity.this, LockScreenSettingsActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            lockScreenHolder.setVisibility(View.GONE);
        }

        lockScreenNewBadge = findViewById(R.id.setting_lock_screen_new);
        callNewBadge = findViewById(R.id.setting_call_new);
        screenFlashNewBadge = findViewById(R.id.setting_screen_flash_new);

        // The about row has no gate and is wired every time.
        RelativeLayout aboutHolder = (RelativeLayout) findViewById(R.id.about_settings_holder);
        aboutHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, AboutActivity.class);
                startActivity(intent);
            }
        });

        smartChargingHolder = findViewById(R.id.smart_charging_settings_holder);
        if (ConfigGate.isAnyChargingEnabled()) {
            smartChargingHolder.setVisibility(View.VISIBLE);
            smartChargingHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SettingsActivity.this, SmartChargingSettingsActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            smartChargingHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Installs the toolbar as the action bar with the up arrow enabled, which
     * onOptionsItemSelected handles as home; no custom arrow drawable is set here.
     */
    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.settings_toolbar);
        toolbar.setTitle(R.string.settings_activity_title);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        toolbar.setBackgroundColor(ContextCompat.getColor(this, com.bravoria.call.R.color.settings_activity_toolbar_bgn));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        setupViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;
        final int id = item.getItemId();
        // The up arrow closes this screen; other items fall through to the superclass.
        if (id == android.R.id.home) {
            finish();
            isHandled = true;
        } else {
            isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The switch only exists when the notification toolbar feature is enabled
        if (notificationSwitch != null) {
            notificationSwitch.setChecked(WasherSettings.isNotificationToolbarEnabled());
        }

        // The badge shows only when WasherSettings says the lock screen guide is not due and the
        // config flag at this path is true. INVISIBLE, unlike GONE, keeps the badge's space, so
        // the row does not shift as the badge toggles.
        if (!WasherSettings.shouldShowLockScreenGuide() && ConfigStore.getBoolean(false, new String[]{"Application", "FeaturesGuide", "LockScreenGuide", "GuideSettingNewShow"})) {
            lockScreenNewBadge.setVisibility(View.VISIBLE);
        } else {
            lockScreenNewBadge.setVisibility(View.INVISIBLE);
        }

        // The call badge follows the same pattern: it appears only while the call reminder is off
        // and its config flag is on.
        if (!WasherSettings.isCallReminderEnabled() && ConfigStore.getBoolean(false, new String[]{"Application", "FeaturesGuide", "CallReminderGuide", "GuideSettingNewShow"})) {
            callNewBadge.setVisibility(View.VISIBLE);
        } else {
            callNewBadge.setVisibility(View.INVISIBLE);
        }

        // The screen flash badge reads the flash state from CallAssistantPrefs rather than
        // WasherSettings.
        if (!CallAssistantPrefs.isScreenFlashEnabled() && ConfigStore.getBoolean(false, new String[]{"Application", "FeaturesGuide", "ScreenFlashGuide", "GuideSettingNewShow"})) {
            screenFlashNewBadge.setVisibility(View.VISIBLE);
        } else {
            screenFlashNewBadge.setVisibility(View.INVISIBLE);
        }

        // Row visibility is recomputed on each resume, so a gate that changed while this screen
        // was hidden takes effect without recreating the activity.
        findViewById(R.id.screen_flash_settings_holder).setVisibility(ConfigGate.isScreenFlashEnabled() ? View.VISIBLE : View.GONE);

        lockScreenHolder.setVisibility(ConfigGate.isLockScreenEnabled() ? View.VISIBLE : View.GONE);

        if (ConfigGate.isAnyChargingEnabled()) {
            smartChargingHolder.setVisibility(View.VISIBLE);
        } else {
            smartChargingHolder.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        wasNotificationToolbarEnabled = WasherSettings.isNotificationToolbarEnabled();
    }

    /**
     * Logs only when the value at stop differs from the value at start. For example, off at start,
     * toggled on and then off again, logs nothing; off at start and on at stop logs the enabled
     * event once.
     */
    @Override
    protected void onStop() {
        super.onStop();
        boolean isNotificationToolbarEnabled = WasherSettings.isNotificationToolbarEnabled();
        if (wasNotificationToolbarEnabled != isNotificationToolbarEnabled) {
            if (isNotificationToolbarEnabled) {
                EventLogger.logEvent("Flashlight_NotificationToolbarEnabled_FromSettings");
            } else {
                EventLogger.logEvent("Flashlight_NotificationToolbarDisabled_FromSettings");
            }
        }
    }
}

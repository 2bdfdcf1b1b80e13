/*
 * Runs one action chosen by the starting intent's action string, then finishes straight away so
 * the activity never stays on screen.
 */
package com.zalrano.ledflashlight.washer.notification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.provider.Settings;

import com.zalrano.ledflashlight.washer.boost.BoostManager;
import com.zalrano.ledflashlight.washer.util.WebPageLauncher;

/**
 * The notification toolbar's buttons that need an activity: boost, the clock and mobile data. It does its
 * action and closes.
 */
public class NotificationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
        finish();
    }

    private void handle(Intent intent) {
        // A null intent or an unknown action does nothing before finish.
        String action = intent == null ? null : intent.getAction();
        if ("action_boost_toolbar".equals(action)) {
            // The boost runs to completion on the main thread inside onCreate, before the activity
            // closes.
            BoostManager.getInstance().boost();
        } else if ("action_clock_click".equals(action)) {
            // Both launches go through WebPageLauncher, with the system intents for the alarm list
            // and for the data roaming settings.
            WebPageLauncher.open(this, new Intent(AlarmClock.ACTION_SHOW_ALARMS));
        } else if ("action_data".equals(action)) {
            WebPageLauncher.open(this, new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS));
        }
    }
}

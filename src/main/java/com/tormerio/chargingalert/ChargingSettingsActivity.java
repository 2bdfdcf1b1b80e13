/*
 * Settings screen holding the charging switch. On Samsung 4.2.2 devices it uses a layout without a
 * toolbar. Elsewhere it installs a white-titled toolbar with a tinted back arrow as the action
 * bar. In both cases it then hands the switch holder to SmartLockSettingsBinder, and the toolbar's
 * home button finishes the screen.
 */
package com.tormerio.chargingalert;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;

public class ChargingSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        if (ChargingAlertUtils.isSamsung422Device()) {
            setContentView(R.layout.settings_activity_no_toolbar);
        } else {
            setContentView(R.layout.charging_settings_activity);

            // getSupportActionBar() returns this toolbar only after setSupportActionBar, so the
            // calls below depend on this order.
            Toolbar tbSettings = (Toolbar) findViewById(R.id.toolbar_settings);
            tbSettings.setTitle(R.string.settings_activity_toolbar_title);
            tbSettings.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
            tbSettings.setBackgroundColor(ContextCompat.getColor(this, R.color.settings_activity_toolbar_bgn));
            setSupportActionBar(tbSettings);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            final Drawable upArrow = getResources().getDrawable(R.drawable.toolbar_back_arrow);
            // SRC_ATOP recolours the arrow's opaque pixels white while keeping its shape.
            upArrow.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        }

        // Both layouts need a view with this id, because bindSwitch looks up its children.
        ViewGroup smartLockSettingsHolder = (ViewGroup) findViewById(R.id.smart_lock_settings_holder);

        SmartLockSettingsBinder.bindSwitch(smartLockSettingsHolder);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow arrives as android.R.id.home; other items go to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}

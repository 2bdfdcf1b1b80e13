/*
 * Checks that tapping the settings row of ChargingSettingsActivity flips its switch and the
 * ChargingModule flags together, starting from the report being on. The flags and the
 * BatteryMonitor singleton outlive a single test, so the teardown turns the report off and stops
 * the monitor after each run.
 */
package com.tormerio.chargingalert;

import android.support.v7.widget.SwitchCompat;

import com.tormerio.libcharging.BatteryMonitor;
import com.tormerio.libcharging.ChargingModule;
import com.tormerio.libcharging.ChargingTestApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = ChargingTestApplication.class)
public class ChargingSettingsActivityTest {

    /**
     * JUnit runs this after every test, even a failed one, so the next test starts with the report
     * off and the monitor stopped.
     */
    @After
    public void stopTheReportEngine() {
        // Turning charging on starts the report engine when an earlier test has set it up.
        ChargingModule.setChargingReportEnabled(false);
        BatteryMonitor.getInstance().stop();
    }

    @Test
    public void tappingTheRowTurnsChargingOffAndOn() {
        ChargingSettingsActivity activity = Robolectric.buildActivity(ChargingSettingsActivity.class).setup().get();
        SwitchCompat switchCompat = (SwitchCompat) activity.findViewById(R.id.smart_lock_switch_compat);
        // The report is on by the config's DefaultSwitch.
        assertTrue(switchCompat.isChecked());

        // The click goes to the holder row, not to the switch, and the row still toggles the
        // switch; the first tap turns off both the report and the whole module.
        activity.findViewById(R.id.smart_lock_settings_holder).performClick();
        assertFalse(switchCompat.isChecked());
        assertFalse(ChargingModule.isChargingReportEnabled());
        assertFalse(ChargingModule.isChargingModuleEnabled());

        activity.findViewById(R.id.smart_lock_settings_holder).performClick();
        assertTrue(ChargingModule.isChargingReportEnabled());
        assertTrue(ChargingModule.isChargingModuleEnabled());
    }
}

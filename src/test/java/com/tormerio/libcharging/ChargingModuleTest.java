/*
 * Checks that ChargingModule's switches are stored and announced through NotificationCenter. With
 * nothing stored, the report is on, the module is off and there is no token; enabling turns the
 * module on and creates the token. Disabling turns both the module and the report off while the
 * token remains. Each switch change posts event_charging_report_enable_changed with no bundle,
 * then notify_charging_enable_state carrying the new state.
 */
package com.tormerio.libcharging;

import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.notification.NotificationObserver;
import com.tormerio.commons.utils.DataBundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = ChargingTestApplication.class)
public class ChargingModuleTest {

    @Test
    public void switchesAreStoredAndAnnounced() {
        final List<String> received = new ArrayList<>();
        NotificationObserver observer = new NotificationObserver() {
            @Override
            public void onReceive(String name, DataBundle bundle) {
                // A null bundle records the name alone; otherwise the name gets the bundle's
                // "state" flag, false when absent.
                received.add(bundle == null ? name : name + ":" + bundle.getBoolean("state", false));
            }
        };
        // The same observer listens to both names, so one list shows their relative order.
        NotificationCenter.addObserver("notify_charging_enable_state", observer);
        NotificationCenter.addObserver("event_charging_report_enable_changed", observer);

        // Nothing stored: the report follows the config's DefaultSwitch (on), the module is off.
        assertTrue(ChargingModule.isChargingReportEnabled());
        assertFalse(ChargingModule.isChargingModuleEnabled());
        assertFalse(ChargingModule.hasChargingModuleToken());

        ChargingModule.setChargingEnabled(true);
        assertTrue(ChargingModule.isChargingModuleEnabled());
        // The token appears with the first enable.
        assertTrue(ChargingModule.hasChargingModuleToken());

        ChargingModule.setChargingEnabled(false);
        assertFalse(ChargingModule.isChargingModuleEnabled());
        assertFalse(ChargingModule.isChargingReportEnabled());
        // Disabling clears both switches but leaves the token in place.
        assertTrue(ChargingModule.hasChargingModuleToken());
        // For each call the report event comes first, then the state notification with the value
        // just set.
        assertEquals("[event_charging_report_enable_changed, notify_charging_enable_state:true, "
                + "event_charging_report_enable_changed, notify_charging_enable_state:false]", received.toString());
        NotificationCenter.removeObserver(observer);
    }
}

/*
 * Checks that the settings hub and its screens open the right activities and that each switch
 * writes the setting its feature reads. open builds an activity through setup so it is resumed and
 * clickable. clickOpens taps a view, idles the main looper and pops the next started activity.
 * Every switch test taps twice and checks the value both times, so it ends where it started.
 */
package com.zalrano.ledflashlight.washer.settings;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;

import com.bravoria.call.activity.InCallThemePreviewActivity;
import com.sunspotmix.torch.R;
import com.tormerio.libcharging.ChargingModule;
import com.zalrano.ledflashlight.washer.AppTestRunner;
import com.zalrano.ledflashlight.washer.CallerSettingsActivity;
import com.zalrano.ledflashlight.washer.CloseSysLockGuideActivity;
import com.zalrano.ledflashlight.washer.LockScreenSettingsActivity;
import com.zalrano.ledflashlight.washer.util.WasherSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings hub and its screens on the real app: each row opens its screen, each switch sets what its feature reads. */
@RunWith(AppTestRunner.class)
public class SettingsScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private <T extends Activity> T open(Class<T> screen) {
        // setup runs create, start and resume, so the layout is attached and its click listeners
        // are live.
        return Robolectric.buildActivity(screen, new Intent(app, screen)).setup().get();
    }

    /** Clicks the view and returns the class of the activity it started. */
    private String clickOpens(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Lets click handlers that post their start run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Pops one started activity, so consecutive calls each see their own tap's activity.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theHubOpensEachScreenAndItsSwitchSetsTheToolbar() {
        SettingsActivity hub = open(SettingsActivity.class);
        // The hub's layout has no smart_lock_settings_holder; that id belongs to the charging
        // library's own screen.
        assertNull("the charging library's row is not the hub's", hub.findViewById(R.id.smart_lock_settings_holder));
        assertEquals(InCallThemePreviewActivity.class.getName(), clickOpens(hub, R.id.screen_flash_settings_holder));
        assertEquals(CallerSettingsActivity.class.getName(), clickOpens(hub, R.id.call_reminder_settings_holder));
        assertEquals(LockScreenSettingsActivity.class.getName(), clickOpens(hub, R.id.lock_screen_display_settings_holder));
        assertEquals(SmartChargingSettingsActivity.class.getName(), clickOpens(hub, R.id.smart_charging_settings_holder));
        assertEquals(AboutActivity.class.getName(), clickOpens(hub, R.id.about_settings_holder));

        // The toolbar starts enabled; the first tap turns it off and the second restores it.
        assertTrue(WasherSettings.isNotificationToolbarEnabled());
        hub.findViewById(R.id.notification_reminder_settings_switch).performClick();
        assertFalse(WasherSettings.isNotificationToolbarEnabled());
        hub.findViewById(R.id.notification_reminder_settings_switch).performClick();
        assertTrue(WasherSettings.isNotificationToolbarEnabled());
    }

    @Test
    public void theCallerSwitchSetsTheCallReminder() {
        CallerSettingsActivity screen = open(CallerSettingsActivity.class);
        // The call reminder starts enabled; two taps off and back on leave it enabled for the row
        // check below.
        assertTrue(WasherSettings.isCallReminderEnabled());
        screen.findViewById(R.id.reminder_display_settings_switch).performClick();
        assertFalse(WasherSettings.isCallReminderEnabled());
        screen.findViewById(R.id.reminder_display_settings_switch).performClick();
        assertTrue(WasherSettings.isCallReminderEnabled());
        // The turn-off row opens CloseSysLockGuideActivity.
        assertEquals(CloseSysLockGuideActivity.class.getName(), clickOpens(screen, R.id.turn_off_settings_holder));
    }

    @Test
    public void theLockScreenSwitchSetsTheLockScreen() {
        LockScreenSettingsActivity screen = open(LockScreenSettingsActivity.class);
        // The lock-screen module starts enabled and the two taps restore it.
        assertTrue(WasherSettings.isLockScreenModuleEnabled());
        screen.findViewById(R.id.lock_screen_display_settings_switch).performClick();
        assertFalse(WasherSettings.isLockScreenModuleEnabled());
        screen.findViewById(R.id.lock_screen_display_settings_switch).performClick();
        assertTrue(WasherSettings.isLockScreenModuleEnabled());
        assertEquals(CloseSysLockGuideActivity.class.getName(), clickOpens(screen, R.id.turn_off_settings_holder));
    }

    @Test
    public void theSmartChargingSwitchSetsTheChargingScreenAndReport() {
        SmartChargingSettingsActivity screen = open(SmartChargingSettingsActivity.class);
        SwitchCompat smartLock = screen.findViewById(R.id.smart_lock_switch_compat);
        // Two taps cover both directions. Both settings must follow the switch's own checked
        // state, whatever it was at the start.
        for (int i = 0; i < 2; i++) {
            smartLock.performClick();
            assertEquals(smartLock.isChecked(), ChargingModule.isChargingModuleEnabled());
            assertEquals(smartLock.isChecked(), ChargingModule.isChargingReportEnabled());
        }
    }

    @Test
    public void aboutOpensThePolicyTheTermsAndAFeedbackMail() {
        AboutActivity about = open(AboutActivity.class);
        about.findViewById(R.id.privacy_policy).performClick();
        // Each link opens an intent whose data is exactly the URL in its string resource.
        assertEquals(app.getString(R.string.policy_url), shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.terms_of_service).performClick();
        assertEquals(app.getString(R.string.term_service_url), shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.feed_back).performClick();
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Only the mailto: scheme is checked, not the recipient or subject.
        assertTrue(mail.getDataString().startsWith("mailto:"));
    }
}

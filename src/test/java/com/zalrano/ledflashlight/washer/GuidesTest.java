/*
 * Runs each first-run guide screen on the real app and checks which feature settings its buttons
 * leave on or off. Screens are built from an intent pointed at the guide class, and clicks are
 * made on the real views. Results are read back through the app's settings helpers and the
 * activity result code. The main looper clock is moved by hand wherever a guide posts delayed
 * work.
 */
package com.zalrano.ledflashlight.washer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.bravoria.call.CallAssistantPrefs;
import com.sunspotmix.torch.R;
import com.tormerio.commons.utils.Preferences;
import com.tormerio.libcharging.ChargingModule;
import com.zalrano.ledflashlight.washer.util.GuideAlertUtils;
import com.zalrano.ledflashlight.washer.util.WasherSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first-run guides on the real app: each one's choices switch the features it offers. */
@RunWith(AppTestRunner.class)
public class GuidesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setClass points any intent, even an empty one, at the guide screen before it is built.
        return Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup().get();
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void theFlashlightScreenOpensTheGuideThatIsDueWhenTheSessionStarts() {
        // With the welcome already seen, the launch opens the dial and not the welcome.
        Preferences.getDefault().putBoolean("WELCOME_HAS_SHOWED", true);
        Robolectric.buildActivity(FlashlightActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // Four seconds of looper time let the screen's delayed guide check run.
        idle(4000);
        Intent guide = shadowOf(app).getNextStartedActivity();
        assertEquals(AppLockPromoteFullScreenActivity.class.getName(), guide.getComponent().getClassName());
        // A guide opened from the flashlight screen carries from = 111, and the main view's show
        // count is now 1.
        assertEquals(111, guide.getIntExtra("from", 0));
        assertEquals(1, GuideAlertUtils.getMainViewShowTimes());
    }

    @Test
    public void theAllInOneGuideSwitchesOnTheCheckedFeatures() {
        WasherSettings.setLockScreenEnabled(false);
        AllInOneGuideActivity guide = open(AllInOneGuideActivity.class, new Intent());
        assertEquals(View.VISIBLE, guide.findViewById(R.id.smart_lock_screen_container).getVisibility());
        // Clicking the lock-screen box unchecks it, so enabling turns on the screen flash and
        // charging but leaves the lock screen off.
        guide.findViewById(R.id.checkbox_lock_screen_view).performClick();
        guide.findViewById(R.id.activate_alert_enable_button).performClick();
        assertTrue(CallAssistantPrefs.isScreenFlashEnabled());
        assertTrue(ChargingModule.isChargingModuleEnabled());
        assertFalse(WasherSettings.isLockScreenModuleEnabled());
        // Enabling closes the guide.
        assertTrue(guide.isFinishing());
    }

    @Test
    public void theAllInOneGuideLeavesAFeatureItDoesNotOfferAlone() {
        WasherSettings.setLockScreenEnabled(false);
        // With this value set to 1 the lock-screen option is hidden, and enabling must not switch
        // that feature on.
        WasherSettings.saveInt("ShowLockScreenGuideDialog", 1);
        AllInOneGuideActivity guide = open(AllInOneGuideActivity.class, new Intent());
        assertEquals(View.GONE, guide.findViewById(R.id.smart_lock_screen_container).getVisibility());
        guide.findViewById(R.id.activate_alert_enable_button).performClick();
        assertTrue(CallAssistantPrefs.isScreenFlashEnabled());
        assertFalse(WasherSettings.isLockScreenModuleEnabled());
    }

    @Test
    public void theFullScreenAlertSwitchesOnTheCallReminderOrTheLockScreen() {
        WasherSettings.setCallReminderEnabled(false);
        LockScreenAlertFullScreenActivity alert = open(LockScreenAlertFullScreenActivity.class,
                new Intent().putExtra("guide_type", "CallReminder").putExtra("from", 100));
        // Cancel returns RESULT_CANCELED and leaves the reminder off; the screen is opened again
        // because this click finishes it.
        alert.findViewById(R.id.activate_alert_cancel_button).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(alert).getResultCode());
        assertFalse(WasherSettings.isCallReminderEnabled());
        alert = open(LockScreenAlertFullScreenActivity.class,
                new Intent().putExtra("guide_type", "CallReminder").putExtra("from", 100));
        alert.findViewById(R.id.activate_alert_enable_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(alert).getResultCode());
        assertTrue(WasherSettings.isCallReminderEnabled());

        // The same alert with guide_type LockScreen switches the lock screen on instead.
        WasherSettings.setLockScreenEnabled(false);
        alert = open(LockScreenAlertFullScreenActivity.class,
                new Intent().putExtra("guide_type", "LockScreen").putExtra("from", 200));
        alert.findViewById(R.id.activate_alert_enable_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(alert).getResultCode());
        assertTrue(WasherSettings.isLockScreenModuleEnabled());
    }

    @Test
    public void theThemeGuideSwitchesTheScreenFlashOn() {
        // launch passes its source on as the "call.from" extra; the test builds the guide from
        // that very intent.
        ThemeGuideActivity.launch(app, 100);
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(100, launched.getIntExtra("call.from", 0));
        ThemeGuideActivity guide = open(ThemeGuideActivity.class, launched);
        assertFalse(CallAssistantPrefs.isScreenFlashEnabled());
        guide.findViewById(com.bravoria.call.R.id.theme_guide_enable).performClick();
        assertTrue(CallAssistantPrefs.isScreenFlashEnabled());
        assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());
    }

    @Test
    public void theCloseSystemLockGuideOpensTheLockSettingsWithItsOverlayOnTop() {
        // Overlay permission is granted so the guide can add its window over the settings screen.
        ShadowSettings.setCanDrawOverlays(true);
        CloseSysLockGuideActivity guide = open(CloseSysLockGuideActivity.class,
                new Intent().putExtra("START_FROM", "START_FROM_SETTINGS"));
        Intent settings = shadowOf(guide).getNextStartedActivity();
        assertEquals("android.app.action.SET_NEW_PASSWORD", settings.getAction());
        WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Counts the windows already added before the guide's overlay appears.
        int before = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().size();
        // The overlay is added within 500 ms, giving one more window.
        idle(500);
        assertEquals(before + 1, ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().size());

        // Coming back from the lock settings removes the overlay within 400 ms and finishes the
        // guide.
        shadowOf(guide).receiveResult(settings, Activity.RESULT_OK, null);
        idle(400);
        assertEquals(before, ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().size());
        assertTrue(guide.isFinishing());
    }
}

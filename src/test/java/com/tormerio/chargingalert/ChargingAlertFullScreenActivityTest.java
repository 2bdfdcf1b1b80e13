/*
 * Checks the full-screen charging prompt. launch starts the prompt from a plain host activity with
 * Links as its config, then builds the started activity so that its buttons can be clicked. Enable
 * answers with result 1, turns the charging module on and stops further prompts; cancel answers
 * with 2 and leaves the module off; Back answers with 3. After each test, charging reports are
 * turned off and the battery monitor is stopped.
 */
package com.tormerio.chargingalert;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.tormerio.libcharging.BatteryMonitor;
import com.tormerio.libcharging.ChargingModule;
import com.tormerio.libcharging.ChargingTestApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = ChargingTestApplication.class)
public class ChargingAlertFullScreenActivityTest {

    @After
    public void stopTheReportEngine() {
        // Turning charging on starts the report engine when an earlier test has set it up.
        ChargingModule.setChargingReportEnabled(false);
        BatteryMonitor.getInstance().stop();
    }

    /** The host's policy links, as the app's PolicyLinksProvider gives them. */
    static class Links extends ChargingAlertFullScreenActivity.ChargingAlertConfig {
        @Override
        public String getPrivacyPolicyUrl() {
            return "https://example.com/privacy";
        }

        @Override
        public String getPrivacyPolicyText() {
            return "Privacy";
        }
    }

    /**
     * The activity is built from the intent the host actually started, so the prompt gets its
     * extras as in a real launch. The asserted true means the prompt is still on offer, which
     * requires charging to be off when the test begins.
     */
    private ChargingAlertFullScreenActivity launch() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(ChargingAlertFullScreenActivity.launchChargingAlert(host, 7, "test", new Links()));
        Intent started = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(ChargingAlertFullScreenActivity.class, started).setup().get();
    }

    @Test
    public void enableTurnsChargingOnAndAnswersOne() {
        ChargingAlertFullScreenActivity activity = launch();
        TextView privacy = (TextView) activity.findViewById(R.id.welcome_guide_privacy_policy);
        assertEquals(View.VISIBLE, privacy.getVisibility());
        // The text shown is the one that Links supplies.
        assertEquals("Privacy", privacy.getText().toString());

        activity.findViewById(R.id.activate_alert_enable_button).performClick();
        // Enable answers with result code 1 and closes the prompt.
        assertEquals(1, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertTrue(ChargingModule.isChargingModuleEnabled());
        // Once enabled, the prompt is not offered again.
        assertFalse(ChargingAlertFullScreenActivity.launchChargingAlert(RuntimeEnvironment.getApplication(), -1, "test", null));
    }

    @Test
    public void cancelAnswersTwoAndBackAnswersThree() {
        ChargingAlertFullScreenActivity activity = launch();
        activity.findViewById(R.id.activate_alert_cancel_button).performClick();
        assertEquals(2, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // Cancel leaves charging off, which is why launch can offer the prompt again straight
        // after.
        assertFalse(ChargingModule.isChargingModuleEnabled());

        activity = launch();
        // The config lets Back close the prompt (GuideCloseByBackBtnDisable: false).
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back gives its own result code, 3, distinct from cancel's 2.
        assertEquals(3, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}

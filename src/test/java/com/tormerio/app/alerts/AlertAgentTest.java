/*
 * Checks the rate alert from end to end. showRateAlert starts AlertActivity once, and a second
 * call starts nothing. The activity built from that intent shows a dialog whose positive button
 * opens the store page for the app's package. The dialog is found as the most recent one shown,
 * and the main looper is idled after the click so that any posted start runs before the intent is
 * read.
 */
package com.tormerio.app.alerts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.tormerio.app.alerts.impl.AlertActivity;
import com.tormerio.app.framework.HSApplicationTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = HSApplicationTest.DemoApplication.class)
public class AlertAgentTest {

    @Test
    public void rateAlertOpensOnceAndRateOpensTheStorePage() {
        AlertAgent.showRateAlert();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AlertActivity.class.getName(), started.getComponent().getClassName());
        // The second request is dropped, so getNextStartedActivity, which hands out started
        // intents one at a time, has nothing left to return.
        AlertAgent.showRateAlert();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        AlertActivity activity = Robolectric.buildActivity(AlertActivity.class, started).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
    }
}

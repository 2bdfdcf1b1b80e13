/*
 * Builds the answer activity under Robolectric with the device manufacturer forced by reflection,
 * then reads back every headset-plug broadcast the application sent. The activity must finish at
 * once, having broadcast a plugged state of 1 and then an unplugged state of 0, in that order.
 */
package com.bravoria.call.activity;

import android.app.Application;
import android.content.Intent;
import android.os.Build;

import com.zalrano.ledflashlight.washer.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Answering by the headset hook, on the real app. */
@RunWith(AppTestRunner.class)
public class AcceptCallActivityTest {

    @Test
    public void htcWithoutHeadsetIsToldOfAHeadsetForTheHookPressThenOfItsRemoval() {
        // MANUFACTURER is a static final field, so reflection sets it; it is set before the
        // activity is built so that setup() already sees it.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "HTC");
        Application app = RuntimeEnvironment.getApplication();

        AcceptCallActivity activity = Robolectric.buildActivity(AcceptCallActivity.class,
                new Intent(app, AcceptCallActivity.class)).setup().get();

        assertTrue(activity.isFinishing());
        List<Integer> plugStates = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (Intent.ACTION_HEADSET_PLUG.equals(sent.getAction())) {
                // A default of -1 keeps a plug broadcast that carries no state extra in the list,
                // where it fails the check instead of vanishing.
                plugStates.add(sent.getIntExtra("state", -1));
            }
        }
        // Comparing the list's string form checks both values and their order in one assertion.
        assertEquals("[1, 0]", plugStates.toString());
    }
}

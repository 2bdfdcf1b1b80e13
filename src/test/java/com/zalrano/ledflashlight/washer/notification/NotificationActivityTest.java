/*
 * Checks that NotificationActivity acts on the toolbar action it is started with and closes. start
 * drives the activity only through create(), so every assertion checks what onCreate alone did.
 * The clock action opens the alarm list, the data action opens data-roaming settings, and the
 * boost action must finish a boost that BoostManager reports to its listeners before start
 * returns.
 */
package com.zalrano.ledflashlight.washer.notification;

import android.content.Intent;
import android.provider.AlarmClock;
import android.provider.Settings;

import com.tormerio.app.framework.HSApplicationTest;
import com.zalrano.ledflashlight.washer.boost.BoostManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = HSApplicationTest.DemoApplication.class)
public class NotificationActivityTest {

    private NotificationActivity start(String action) {
        // The intent's action is the only input that selects which toolbar behaviour runs.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class).setAction(action);
        ActivityController<NotificationActivity> controller = Robolectric.buildActivity(NotificationActivity.class, intent).create();
        return controller.get();
    }

    @Test
    public void theToolbarButtonsDoTheirActionAndClose() {
        // The activity finishes during create, right after starting the alarm screen.
        assertTrue(start("action_clock_click").isFinishing());
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

        start("action_data");
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

        // Collects each percent passed to onBoostComplete. No looper is run after start, so
        // exactly one entry means the boost completed within create.
        final List<Integer> done = new ArrayList<>();
        BoostManager.getInstance().addListener(new BoostManager.BoostListener() {
            @Override
            public void onDisplayedRamUsageChange(int percent) {
            }

            @Override
            public void onBoostComplete(int percent) {
                done.add(percent);
            }
        });
        start("action_boost_toolbar");
        assertEquals(1, done.size());
    }
}

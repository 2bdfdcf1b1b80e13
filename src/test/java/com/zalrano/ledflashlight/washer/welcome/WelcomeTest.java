/*
 * Checks the welcome flow. WelcomeActivity shows three pages, moves to the second by itself after
 * three seconds, and its start button turns on screen flash, the lock screen and the charging
 * module together. With the lock screen off, skip opens AllFeatureGuideActivity. There, close
 * leaves the settings alone and start turns everything on and opens InCallThemePreviewActivity.
 * allOn is true only when all three features are on.
 */
package com.zalrano.ledflashlight.washer.welcome;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.bravoria.call.CallAssistantPrefs;
import com.bravoria.call.activity.InCallThemePreviewActivity;
import com.sunspotmix.torch.R;
import com.tormerio.libcharging.ChargingModule;
import com.zalrano.ledflashlight.washer.AppTestRunner;
import com.zalrano.ledflashlight.washer.util.WasherSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The welcome pages and the all-feature guide on the real app: their start switches the offered features on. */
@RunWith(AppTestRunner.class)
public class WelcomeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent(app, screen)).setup().get();
    }

    private static boolean allOn() {
        return CallAssistantPrefs.isScreenFlashEnabled() && WasherSettings.isLockScreenModuleEnabled()
                && ChargingModule.isChargingModuleEnabled();
    }

    @Test
    public void theWelcomeShowsItsThreePagesMovesOnByItselfAndStartSwitchesTheFeaturesOn() {
        WelcomeActivity welcome = open(WelcomeActivity.class);
        ViewPager pager = welcome.findViewById(R.id.view_pager);
        // Three pages in the adapter, starting at the first.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds of looper time moves the pager on to page 1 without any input.
        assertEquals(1, pager.getCurrentItem());
        Set<String> pages = new HashSet<>();
        // The pages are read from the pager's child views and compared as a set, because child
        // order need not follow page order.
        for (int i = 0; i < pager.getChildCount(); i++) {
            pages.add(((TextView) pager.getChildAt(i).findViewById(R.id.welcome_page_title)).getText() + "/"
                    + ((TextView) pager.getChildAt(i).findViewById(R.id.welcome_page_subtitle)).getText());
        }
        assertEquals(new HashSet<>(Arrays.asList(app.getString(R.string.welcome_swipe_title) + "/" + app.getString(R.string.welcome_swipe_subtitle),
                app.getString(R.string.welcome_quick_to_light_title) + "/" + app.getString(R.string.welcome_quick_to_light_subtitle),
                app.getString(R.string.welcome_flashlight_tips_title) + "/" + app.getString(R.string.welcome_flashlight_tips_subtitle))), pages);

        // Not every feature is on before start, so the assertion after the tap shows that start
        // turned them on.
        assertFalse(allOn());
        welcome.findViewById(R.id.start_button).performClick();
        assertTrue(allOn());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void withNoFeatureOnStartGoesToTheAllFeatureGuideWhoseOkSwitchesThemOn() {
        // The lock screen is off from the start, so no feature set is complete before the guide.
        WasherSettings.setLockScreenEnabled(false);
        WelcomeActivity welcome = open(WelcomeActivity.class);
        welcome.findViewById(R.id.skip).performClick();
        assertEquals(AllFeatureGuideActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

        AllFeatureGuideActivity guide = open(AllFeatureGuideActivity.class);
        // Close finishes the guide and leaves the lock screen off.
        guide.findViewById(R.id.close_button).performClick();
        assertTrue(guide.isFinishing());
        assertFalse(WasherSettings.isLockScreenModuleEnabled());

        guide = open(AllFeatureGuideActivity.class);
        // Start turns all three features on and opens the call theme preview.
        guide.findViewById(R.id.start_button).performClick();
        assertTrue(allOn());
        assertEquals(InCallThemePreviewActivity.class.getName(),
                shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
    }
}

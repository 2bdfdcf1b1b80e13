/*
 * Tests on the real app under AppTestRunner. The first checks that turning screen flash on also
 * turns on the call and SMS assistants, posts a notification for each switch in order, seeds the
 * theme index, and keeps a chosen index through an off and on cycle. The second checks that
 * CallManager keeps its first instance and that a config change rebuilds the theme list.
 */
package com.bravoria.call;

import com.bravoria.call.config.CallManager;
import com.bravoria.call.themes.Theme;
import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.notification.NotificationObserver;
import com.tormerio.commons.utils.DataBundle;
import com.tormerio.commons.utils.Preferences;
import com.zalrano.ledflashlight.washer.AppTestRunner;
import com.zalrano.ledflashlight.washer.CallScreenProvider;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The call library's switches and start on the real app, with its config-r.ya. */
@RunWith(AppTestRunner.class)
public class CallAssistantPrefsTest {
    /**
     * Names of the notifications received through the observers listen adds, in arrival order.
     */
    private final List<String> posted = new ArrayList<>();

    private void listen(String... names) {
        for (String name : names) {
            NotificationCenter.addObserver(name, new NotificationObserver() {
                @Override
                public void onReceive(String name, DataBundle bundle) {
                    posted.add(name);
                }
            });
        }
    }

    @Test
    public void theScreenFlashSwitchTurnsBothAssistantsOnSeedsTheThemeAndPostsEachChange() {
        listen("NOTIFY_CHANGE_CALL_ASSISTANT", "NOTIFY_CHANGE_SMS_ASSISTANT", "NOTIFY_CHANGE_SCREEN_FLASH");
        assertFalse(CallAssistantPrefs.isCallAssistantEnabled());
        assertFalse(CallAssistantPrefs.isSmsAssistantEnabled());
        assertFalse(CallAssistantPrefs.isScreenFlashEnabled());

        CallAssistantPrefs.setScreenFlashEnabled(true);

        assertTrue(CallAssistantPrefs.isCallAssistantEnabled());
        assertTrue(CallAssistantPrefs.isSmsAssistantEnabled());
        assertTrue(CallAssistantPrefs.isScreenFlashEnabled());
        // The asserted order is the order the library posts them, so reordering the posts fails
        // this test.
        assertEquals("[NOTIFY_CHANGE_CALL_ASSISTANT, NOTIFY_CHANGE_SMS_ASSISTANT, NOTIFY_CHANGE_SCREEN_FLASH]", posted.toString());
        // The first switch-on seeds index 1, read with fallback -1 so that an unset value would
        // show.
        assertEquals(1, CallAssistantPrefs.getInt("PREFS_SCREEN_FLASH_SELECTOR_INDEX", -1));
        assertEquals(536870911, Preferences.getDefault().getInt("ShowScreenFlashGuideDialog", 0));

        CallAssistantPrefs.saveInt("PREFS_SCREEN_FLASH_SELECTOR_INDEX", 2);
        CallAssistantPrefs.setScreenFlashEnabled(false);
        CallAssistantPrefs.setScreenFlashEnabled(true);
        // The index set to 2 is still 2 after off and on, so turning screen flash on again does
        // not reset a stored index.
        assertEquals(2, CallAssistantPrefs.getInt("PREFS_SCREEN_FLASH_SELECTOR_INDEX", -1));
    }

    @Test
    public void startIsKeptAndAConfigChangeRereadsTheThemes() {
        CallManager first = CallManager.getInstance();
        // initialize returns the existing instance, yet the new placement is taken.
        assertSame(first, CallManager.initialize("Other", new CallScreenProvider()));
        assertEquals("Other", CallManager.getPlacement());

        List<Theme> themes = Theme.getThemes();
        assertEquals(1, themes.size());
        // Repeated reads return the same list object until CONFIG_CHANGED, after which a new list
        // is built.
        assertSame(themes, Theme.getThemes());
        NotificationCenter.sendNotification("hs.commons.config.CONFIG_CHANGED");
        assertNotSame(themes, Theme.getThemes());
    }
}

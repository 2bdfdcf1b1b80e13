package com.bravoria.call;

import com.bravoria.call.config.CallManager;
import com.bravoria.call.themes.Theme;
import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.notification.NotificationObserver;
import com.tormerio.commons.utils.DataBundle;
import com.tormerio.commons.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = CallTestApplication.class)
public class CallAssistantPrefsTest {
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
    public void switchesFollowTheConfigUntilSetAndPostTheirChangeOnTheBus() {
        listen("NOTIFY_CHANGE_CALL_ASSISTANT", "NOTIFY_CHANGE_SMS_ASSISTANT", "NOTIFY_CHANGE_SCREEN_FLASH");
        assertFalse(CallAssistantPrefs.isCallAssistantEnabled());
        assertFalse(CallAssistantPrefs.isSmsAssistantEnabled());
        assertFalse(CallAssistantPrefs.isScreenFlashEnabled());

        CallAssistantPrefs.setCallAssistantEnabled(true);
        CallAssistantPrefs.setSmsAssistantEnabled(true);
        CallAssistantPrefs.setScreenFlashEnabled(true);

        assertTrue(CallAssistantPrefs.isCallAssistantEnabled());
        assertTrue(CallAssistantPrefs.isSmsAssistantEnabled());
        assertTrue(CallAssistantPrefs.isScreenFlashEnabled());
        assertEquals("[NOTIFY_CHANGE_CALL_ASSISTANT, NOTIFY_CHANGE_SMS_ASSISTANT, NOTIFY_CHANGE_SCREEN_FLASH]", posted.toString());
    }

    @Test
    public void enablingScreenFlashSeedsTheThemeOnlyWhenNoneIsChosen() {
        CallAssistantPrefs.setScreenFlashEnabled(true);
        assertEquals(1, CallAssistantPrefs.getInt("PREFS_SCREEN_FLASH_SELECTOR_INDEX", -1));
        assertEquals(536870911, Preferences.getDefault().getInt("ShowScreenFlashGuideDialog", 0));

        CallAssistantPrefs.saveInt("PREFS_SCREEN_FLASH_SELECTOR_INDEX", 2);
        CallAssistantPrefs.setScreenFlashEnabled(false);
        CallAssistantPrefs.setScreenFlashEnabled(true);
        assertEquals("Stars", Theme.getSelectedTheme().getName());
    }

    @Test
    public void startIsKeptAndAConfigChangeRereadsTheThemes() {
        CallManager first = CallManager.getInstance();
        assertSame(first, CallManager.initialize("Other", new CallTestApplication.TestCallConfig()));
        assertEquals("Other", CallManager.getPlacement());

        List<Theme> themes = Theme.getThemes();
        assertEquals(2, themes.size());
        assertSame(themes, Theme.getThemes());
        NotificationCenter.sendNotification("hs.commons.config.CONFIG_CHANGED");
        assertNotSame(themes, Theme.getThemes());
    }
}

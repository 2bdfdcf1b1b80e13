/*
 * Builds the call library's outgoing-app guide and theme preview activities on the real
 * application and checks that their controls write the call-assistant and screen-flash
 * preferences. The guide's enable button turns the assistant on and closes the guide. The preview
 * lists the themes the app configures, holds the assistant toggle in its options menu and binds a
 * switch to the screen flash setting.
 */
package com.bravoria.call.activity;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.bravoria.call.CallAssistantPrefs;
import com.bravoria.call.R;
import com.zalrano.ledflashlight.washer.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The call library's screens on the real app, with the themes of its config-r.ya. */
@RunWith(AppTestRunner.class)
public class ThemeScreensTest {

    @Test
    public void outAppGuideTurnsTheCallAssistantOn() {
        OutAppGuideActivity guide = Robolectric.buildActivity(OutAppGuideActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OutAppGuideActivity.class)).setup().get();
        guide.findViewById(R.id.outapp_guide_enable).performClick();
        assertTrue(CallAssistantPrefs.isCallAssistantEnabled());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void previewListsTheThemesAndHoldsTheSwitches() {
        InCallThemePreviewActivity preview = Robolectric.buildActivity(InCallThemePreviewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), InCallThemePreviewActivity.class)).setup().get();
        LinearLayout list = (LinearLayout) preview.findViewById(R.id.theme_preview_list);
        // A single child means the app's configuration offers only the Classic theme, and the same
        // name is shown as the selected one.
        assertEquals(1, list.getChildCount());
        assertEquals("Classic", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("Classic", ((TextView) preview.findViewById(R.id.theme_preview_name)).getText().toString());

        // The assistant toggle is an options-menu item, not a view in the layout, so it is clicked
        // through the activity's shadow.
        assertTrue(shadowOf(preview).clickMenuItem(R.id.assistant_btn));
        assertTrue(CallAssistantPrefs.isCallAssistantEnabled());

        Switch flash = (Switch) preview.findViewById(R.id.theme_preview_switch);
        // The switch starts unchecked, and checking it writes the preference at once, with no
        // looper idle between.
        assertFalse(flash.isChecked());
        flash.setChecked(true);
        assertTrue(CallAssistantPrefs.isScreenFlashEnabled());
    }
}

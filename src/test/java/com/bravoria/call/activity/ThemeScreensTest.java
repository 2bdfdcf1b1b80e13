package com.bravoria.call.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.bravoria.call.CallAssistantPrefs;
import com.bravoria.call.CallTestApplication;
import com.bravoria.call.R;
import com.bravoria.call.themes.Theme;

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
@Config(application = CallTestApplication.class)
public class ThemeScreensTest {

    private InCallThemeGuideActivity openGuide() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InCallThemeGuideActivity.class)
                .putExtra("call.from", 100).putExtra("call.style", 2);
        return Robolectric.buildActivity(InCallThemeGuideActivity.class, intent).setup().get();
    }

    @Test
    public void guideTurnsScreenFlashOnAndReportsIt() {
        InCallThemeGuideActivity guide = openGuide();
        assertEquals(guide.getString(R.string.acb_theme_guide_title),
                ((TextView) guide.findViewById(R.id.theme_guide_title)).getText().toString());

        guide.findViewById(R.id.theme_guide_enable).performClick();

        assertTrue(CallAssistantPrefs.isScreenFlashEnabled());
        assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void guideClosedByBackLeavesScreenFlashOff() {
        InCallThemeGuideActivity guide = openGuide();
        guide.onBackPressed();
        assertFalse(CallAssistantPrefs.isScreenFlashEnabled());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(guide).getResultCode());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void outAppGuideTurnsTheCallAssistantOn() {
        OutAppGuideActivity guide = Robolectric.buildActivity(OutAppGuideActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OutAppGuideActivity.class)).setup().get();
        guide.findViewById(R.id.outapp_guide_enable).performClick();
        assertTrue(CallAssistantPrefs.isCallAssistantEnabled());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void previewListsThemesChoosesOneAndHoldsTheSwitches() {
        InCallThemePreviewActivity preview = Robolectric.buildActivity(InCallThemePreviewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), InCallThemePreviewActivity.class)).setup().get();
        LinearLayout list = (LinearLayout) preview.findViewById(R.id.theme_preview_list);
        assertEquals(2, list.getChildCount());
        assertEquals("Neon", ((TextView) preview.findViewById(R.id.theme_preview_name)).getText().toString());

        list.getChildAt(1).performClick();
        assertEquals(2, Theme.getSelectedTheme().getId());
        assertEquals("Stars", ((TextView) preview.findViewById(R.id.theme_preview_name)).getText().toString());

        ((Switch) preview.findViewById(R.id.theme_preview_switch)).setChecked(true);
        assertTrue(CallAssistantPrefs.isScreenFlashEnabled());

        assertTrue(shadowOf(preview).clickMenuItem(R.id.assistant_btn));
        assertTrue(CallAssistantPrefs.isCallAssistantEnabled());
    }
}

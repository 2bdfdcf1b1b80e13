/*
 * Shows a one-screen prompt whose title comes from the host's ThemeGuideConfig for the style
 * extra, with the selected theme's image as a preview. The enable button turns screen flash on in
 * CallAssistantPrefs. Close, and back in one case, go through close(). Both paths report to the
 * host's ThemeGuideListener with the from extra, set a result and finish. The nested classes are
 * stock implementations a config can return.
 */
package com.bravoria.call.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravoria.call.CallAssistantPrefs;
import com.bravoria.call.R;
import com.bravoria.call.config.CallConfig;
import com.bravoria.call.config.CallManager;
import com.bravoria.call.themes.Theme;

/**
 * Guides the user to turn screen flash on: the chosen theme, an enable button and a close
 * button. Extras "call.from" (where it was opened) and "call.style" (the guide style). Its
 * result is RESULT_OK once screen flash was turned on.
 */
public class InCallThemeGuideActivity extends Activity {
    /** Extra: where the guide was opened from. */
    public static final String EXTRA_FROM = "call.from";
    /** Extra: the style of the guide. */
    public static final String EXTRA_STYLE = "call.style";

    /**
     * Both are set in onCreate before the buttons are wired, and the click handlers read them
     * later.
     */
    private ThemeGuideListener listener;
    private int from;

    /**
     * What the guide shows.
     */
    public interface ThemeGuideConfig {
        /** The title of the guide in the given style. */
        int getTitleRes(int style);
    }

    /**
     * Told what the user does with the guide.
     */
    public interface ThemeGuideListener {
        /** The guide was shown. */
        void onGuideShown(int from, int style);

        /** Screen flash was turned on from the guide. */
        void onEnableClicked(int from);

        /** The guide was closed without turning screen flash on. */
        void onGuideClosed(int from);
    }

    /**
     * The stock guide: one title for every style.
     */
    public static class ThemeGuideItem implements ThemeGuideConfig {
        @Override
        public int getTitleRes(int style) {
            return R.string.acb_theme_guide_title;
        }
    }

    /**
     * The stock listener, which does nothing.
     */
    public static class ThemeGuideCallback implements ThemeGuideListener {
        @Override
        public void onGuideShown(int from, int style) {
        }

        @Override
        public void onEnableClicked(int from) {
        }

        @Override
        public void onGuideClosed(int from) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CallConfig config = CallManager.getInstance().getConfig();
        listener = config.getThemeGuideListener();
        // Both extras default to 0 when absent, and that 0 is what the listener and getTitleRes
        // receive.
        from = getIntent().getIntExtra(EXTRA_FROM, 0);
        int style = getIntent().getIntExtra(EXTRA_STYLE, 0);
        setContentView(R.layout.acb_phone_theme_guide);
        ((TextView) findViewById(R.id.theme_guide_title)).setText(config.getThemeGuideConfig().getTitleRes(style));
        Theme theme = Theme.getSelectedTheme();
        if (theme != null) {
            // Only called when a theme exists; with none, the preview keeps what the layout gives
            // it.
            CallManager.getInstance().getImageLoader().loadImageInto(theme, theme.getImage(),
                    R.drawable.acb_phone_in_call_default_bg, (ImageView) findViewById(R.id.theme_guide_preview));
        }
        findViewById(R.id.theme_guide_enable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preference is written before the listener runs, so the listener already sees
                // screen flash on.
                CallAssistantPrefs.setScreenFlashEnabled(true);
                listener.onEnableClicked(from);
                setResult(RESULT_OK);
                finish();
            }
        });
        findViewById(R.id.theme_guide_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        listener.onGuideShown(from, style);
    }

    /**
     * Back closes the guide unless the host's UI says back is off for it.
     */
    @Override
    public void onBackPressed() {
        // super.onBackPressed() is never called, so while isAlertEnabled() returns true a back
        // press does nothing at all.
        if (!CallManager.getInstance().getConfig().getCallMenuUi().isAlertEnabled()) {
            close();
        }
    }

    private void close() {
        // Listener first, then RESULT_CANCELED, so a caller that started the guide for a result
        // gets a cancel from both the close button and back.
        listener.onGuideClosed(from);
        setResult(RESULT_CANCELED);
        finish();
    }
}

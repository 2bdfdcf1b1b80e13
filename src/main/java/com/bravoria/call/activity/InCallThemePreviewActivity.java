/*
 * Builds a settings screen from three shared sources. The screen-flash preference drives the
 * switch, Theme.getThemes() supplies one inflated row per theme, and the host's DefaultCallUi
 * fills and handles the options menu. Tapping a row stores that theme as selected and refreshes
 * the top preview through showPreview. showPreview is also used once at start for the stored
 * choice.
 */
package com.bravoria.call.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.bravoria.call.CallAssistantPrefs;
import com.bravoria.call.R;
import com.bravoria.call.config.CallManager;
import com.bravoria.call.config.DefaultCallUi;
import com.bravoria.call.themes.Theme;

/**
 * Screen flash settings: the switch, the list of themes with the chosen one previewed, and the
 * host's menu (the call assistant switch).
 */
public class InCallThemePreviewActivity extends AppCompatActivity {
    private DefaultCallUi callUi;
    private ImageView previewImage;
    private TextView previewName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field because the menu callbacks run after onCreate and all go to this same
        // object.
        callUi = CallManager.getInstance().getConfig().getCallMenuUi();
        setContentView(R.layout.acb_phone_theme_preview);
        previewImage = (ImageView) findViewById(R.id.theme_preview_image);
        previewName = (TextView) findViewById(R.id.theme_preview_name);

        Switch flashSwitch = (Switch) findViewById(R.id.theme_preview_switch);
        // Set before the listener is attached, so showing the initial state does not write the
        // preference back.
        flashSwitch.setChecked(CallAssistantPrefs.isScreenFlashEnabled());
        flashSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CallAssistantPrefs.setScreenFlashEnabled(isChecked);
            }
        });

        LinearLayout list = (LinearLayout) findViewById(R.id.theme_preview_list);
        for (final Theme theme : Theme.getThemes()) {
            // Inflated against the list but not attached, because addView below attaches it with
            // full-width layout params.
            TextView row = (TextView) getLayoutInflater().inflate(R.layout.acb_phone_theme_item, list, false);
            row.setText(theme.getName());
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The id is stored first, then the tapped theme itself is previewed, so the
                    // preview never depends on how getSelectedTheme resolves the id.
                    Theme.setSelectedTheme(theme);
                    showPreview(theme);
                }
            });
            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // getSelectedTheme falls back to the first theme, so this is null only when the config has
        // no themes at all.
        Theme selected = Theme.getSelectedTheme();
        if (selected != null) {
            showPreview(selected);
        }
    }

    /**
     * Shows the theme's image and name at the top.
     */
    private void showPreview(Theme theme) {
        previewName.setText(theme.getName());
        CallManager.getInstance().getImageLoader().loadImageInto(theme, theme.getImage(),
                R.drawable.acb_phone_in_call_default_bg, previewImage);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        callUi.inflateMenu(getMenuInflater(), menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Short-circuits: the default handling runs only when the host's prepareMenu returns
        // false.
        return callUi.prepareMenu(menu) || super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Same order as the menu preparation: the host handles the item first, the default only if
        // it declines.
        return callUi.onMenuItemSelected(item) || super.onOptionsItemSelected(item);
    }
}

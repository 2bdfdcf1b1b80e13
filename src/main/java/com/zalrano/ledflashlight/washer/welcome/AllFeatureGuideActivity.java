package com.zalrano.ledflashlight.washer.welcome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravoria.call.activity.InCallThemePreviewActivity;
import com.tormerio.app.framework.activity.HSActivity;
import com.zalrano.ledflashlight.washer.util.FeatureSwitch;
import com.zalrano.ledflashlight.washer.util.StatusBarUtils;
import com.zalrano.ledflashlight.washer.util.Utils;
import com.zalrano.ledflashlight.washer.util.WebPageLauncher;
import com.sunspotmix.torch.R;

/**
 * Last welcome screen. Back is ignored, so only the start button, the card or the close button
 * leave it.
 */
public class AllFeatureGuideActivity extends HSActivity {

    /**
     * Static and null-checked so any activity can call it, whether or not its layout has these
     * links.
     */
    public static void setupLegalLinks(final Activity activity) {
        TextView textView = (TextView) activity.findViewById(R.id.welcome_guide_privacy_policy);
        if (textView != null) {
            // Flag 8 is Paint.UNDERLINE_TEXT_FLAG. setFlags replaces the whole flag set rather
            // than adding to it.
            textView.getPaint().setFlags(8);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebPageLauncher.openUrl(activity, Utils.getPrivacyPolicyUrl());
                }
            });
        }

        textView = (TextView) activity.findViewById(R.id.welcome_guide_terms_of_service);
        if (textView != null) {
            textView.getPaint().setFlags(8);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebPageLauncher.openUrl(activity, Utils.getTermsOfServiceUrl());
                }
            });
        }
    }

    /**
     * Turns the guides on, may open the theme preview, then closes this screen.
     */
    private void trackOkClicked(String configName) {
        WelcomeGuideConfig.enableGuides();
        if (com.tormerio.commons.config.ConfigReader.readBoolean(false,
                new String[]{"Application", "FeaturesGuide", "AllFeatureGuide", "ClickOkOpenSettings"})) {
            // Started before finish() so the preview opens as this screen goes away.
            Intent intent = new Intent(this, InCallThemePreviewActivity.class);
            startActivity(intent);
        }
        com.bravoria.autopilot.TopicLogger.logEvent("topic-1508402856533", "flashlight_allfeature_guide_ok_clicked");
        finish();
        // finish() does not return early, so this event is still logged.
        com.tormerio.app.analytics.EventLogger.logEvent("Flashlight_All_Feature_Guide_OK_Clicked", "type", configName);
    }

    @Override
    public void onBackPressed() {
    }

    /**
     * Assumes every guide layout has close_button, or this throws.
     */
    private void updateCloseIcon() {
        ImageView imageView = (ImageView) findViewById(R.id.close_button);
        int iconId = R.drawable.guide_alert_close_icon_not_clear;
        if (FeatureSwitch.isCloseButtonClear()) {
            iconId = R.drawable.guide_alert_close_icon_clear;
        }
        imageView.setImageResource(iconId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The name is constant, so the full-background layout is always used. The same name tags
        // both click and show events.
        final String name = "NewAllFeatureGuide";
        switch (name) {
            case "AllFeatureGuide":
                setContentView(R.layout.welcome_final_activity);
                break;
            case "NewAllFeatureGuide":
                setContentView(R.layout.welcome_final_screen_flash_full_bg);
                break;
            case "NewAllFeatureGuideWithCard":
                setContentView(R.layout.welcome_final_activity_screen_flash_card_bg);
                break;
            default:
                setContentView(R.layout.welcome_final_activity);
                break;
        }
        updateCloseIcon();
        // start_button must exist in the chosen layout, because the listener below is set without
        // a null check.
        final TextView textView = (TextView) findViewById(R.id.start_button);
        ImageView cardView = (ImageView) findViewById(R.id.card);
        // Only the card layout has a clickable card
        if (cardView != null) {
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trackOkClicked(name);
                }
            });
        }
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackOkClicked(name);
            }
        });
        setupLegalLinks(this);
        ((ImageView) findViewById(R.id.close_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AllFeatureGuideActivity.this.finish();
            }
        });
        // A styling failure is swallowed so the guide still shows with the default status bar.
        try {
            StatusBarUtils.applyStatusBarStyle(this);
        } catch (Exception e) {
        }
        com.tormerio.app.analytics.EventLogger.logEvent("Flashlight_All_Feature_Guide_Show", "type", name);
        com.bravoria.autopilot.TopicLogger.logEvent("topic-1508402856533", "flashlight_allfeature_guide_show");
    }
}

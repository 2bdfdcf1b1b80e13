/*
 * Shows a full-screen prompt asking the user to turn on the charging feature, then reports what
 * they chose. Callers go through launchChargingAlert, which starts the screen only while
 * ChargingModule reports no token and passes a source tag and a serializable config as extras.
 * onCreate reads the tag into sourceFrom, builds the view, logs a show event and binds the
 * optional privacy and terms links from the config. The enable button, the cancel button and the
 * back key each end in reportResultAction, which sets the activity result to 1, 2 or 3 and logs an
 * event tagged with sourceFrom when one was given.
 */
package com.tormerio.chargingalert;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormerio.app.analytics.EventLogger;
import com.tormerio.app.framework.activity.HSActivity;
import com.tormerio.commons.utils.Logger;
import com.tormerio.libcharging.ChargingModule;

import net.vallara.common.config.ConfigStore;

import java.io.Serializable;

public class ChargingAlertFullScreenActivity extends HSActivity {
    /**
     * Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, or the
     * platform throws. The three caught failures are only logged, so callers get no signal that
     * nothing opened.
     */
    public static void startActivitySafely(final Context context, final Intent intent) {
        try {
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.error("StartActivity", "Cannot start activity: " + intent); //NON-NLS
        } catch (SecurityException e) {
            Logger.error("StartActivity", "Cannot start activity: " + intent); //NON-NLS
        } catch (NullPointerException e) {
            Logger.error("StartActivity", "Cannot start activity: " + intent); //NON-NLS
        }
    }

    /**
     * Bitwise test on the window's flags: true only when the FLAG_FULLSCREEN bit is set, whatever
     * other bits are also set.
     */
    public static boolean isFullScreen(Activity a){
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    /**
     * Returns true when the prompt was started. When ChargingModule already has a token, it
     * returns false and does nothing. A null config is replaced by a default instance, so onCreate
     * and bindConfigLinks always find one in the extras.
     */
    public static boolean launchChargingAlert(Context context, int requestCode, String from, final ChargingAlertConfig config) {
        if (!ChargingModule.hasChargingModuleToken()){
            final Intent intent = new Intent(context, ChargingAlertFullScreenActivity.class);
            // SINGLE_TOP reuses an instance already at the top instead of stacking a second
            // prompt.
            int extraFlag = Intent.FLAG_ACTIVITY_SINGLE_TOP;
            intent.addFlags(extraFlag);
            // Started from outside an activity, the prompt opens in a new task, clears anything
            // above an existing instance and stays out of the recents list.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            }

            intent.putExtra("extra_from", from);
            intent.putExtra("extra_config", config == null ? new ChargingAlertConfig() : config);
            // A result is requested only when the request code is non-negative and the context is
            // an activity. Otherwise the codes set by reportResultAction reach no caller.
            if (requestCode < 0||!(context  instanceof Activity)) {
                context.startActivity(intent);
            } else {
                ((Activity) context).startActivityForResult(intent, requestCode);
            }

            return true;
        }


        return false;
    }

    /**
     * Source tag from the "extra_from" extra. It stays null when the intent carried no extras, and
     * events are then logged without a type parameter.
     */
    private String sourceFrom;

    /**
     * Each link is shown, underlined and made clickable only when its URL is non-empty and its
     * view exists in the layout. The separator view is revealed together with the terms link.
     * Clicks open the URL through startActivitySafely, so a missing browser is only logged.
     */
    public static void bindConfigLinks(final Activity activity) {
        ChargingAlertConfig config = (ChargingAlertConfig) activity.getIntent().getSerializableExtra("extra_config");
        final String privacyUrl = config.getPrivacyPolicyUrl();
        if (!TextUtils.isEmpty(privacyUrl)) {
            TextView privacyTextView = (TextView)activity.findViewById(R.id.welcome_guide_privacy_policy);
            if (null != privacyTextView) {
                privacyTextView.setVisibility(View.VISIBLE);

                privacyTextView.setText(config.getPrivacyPolicyText());
                privacyTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                privacyTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChargingAlertFullScreenActivity.startActivitySafely(activity, new Intent(Intent.ACTION_VIEW,
                                Uri.parse(privacyUrl)));
                    }
                });
            }
        }

        final String termsUrl = config.getTermsOfServiceUrl();

        if (!TextUtils.isEmpty(termsUrl)) {
            TextView termsTextView = (TextView)activity.findViewById(R.id.welcome_guide_terms_of_service);
            View ampView = activity.findViewById(R.id.welcome_guide_amp);

            if (null != ampView) {
                ampView.setVisibility(View.VISIBLE);
            }

            if (null != termsTextView) {
                termsTextView.setVisibility(View.VISIBLE);

                termsTextView.setText(config.getTermsOfServiceText());
                termsTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                termsTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChargingAlertFullScreenActivity.startActivitySafely(activity, new Intent(Intent.ACTION_VIEW,
                                Uri.parse(termsUrl)));
                    }
                });
            }
        }
    }

    /**
     * Travels as an intent extra, hence Serializable. Every getter here returns an empty string.
     */
    public static class ChargingAlertConfig implements Serializable {
        public String getPrivacyPolicyUrl () {
            return "";
        }

        public String getPrivacyPolicyText() {
            return "";
        }

        public String getTermsOfServiceUrl() {
            return "";
        }

        public String getTermsOfServiceText() {
            return "";
        }

    }

    /**
     * The result is set before logging, so a following finish() delivers it to the caller. Code 1
     * logs an enabled event and code 2 a cancel event. Any other code, such as 3 from the back
     * key, only sets the result.
     */
    protected void reportResultAction(int resultCode) {
        setResult(resultCode);
        switch (resultCode) {
            case 1: {
                if (sourceFrom != null) {
                    EventLogger.logEvent("Flashlight_ChargingGuide_Enabled", "type", sourceFrom);
                } else {
                    EventLogger.logEvent("Flashlight_ChargingGuide_Enabled");
                }
            } break;
            case 2: {
                if (sourceFrom != null) {
                    EventLogger.logEvent("Flashlight_ChargingGuide_Cancel", "type", sourceFrom);
                } else {
                    EventLogger.logEvent("Flashlight_ChargingGuide_Cancel");
                }
            }
        }
    }

    protected void reportShowEvent() {
        if (sourceFrom != null) {
            EventLogger.logEvent("Flashlight_ChargingGuide_Show", "type", sourceFrom);
        } else {
            EventLogger.logEvent("Flashlight_ChargingGuide_Show");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras are absent when the launching intent had none; sourceFrom then stays null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            sourceFrom = extras.getString("extra_from", null);
        }

        setContentView(R.layout.activate_fullscreen_activity);

        // Must run after setContentView, because the status bar helper pads the first child of the
        // content view. It is skipped when the window is already full screen.
        if (!isFullScreen(this)){
            ChargingAlertUtils.applyTranslucentStatusBar(this);
        }

        ((TextView) findViewById(R.id.dialog_title)).setText(getString(R.string.activate_alert_title_text));
        ((TextView) findViewById(R.id.dialog_desc)).setText(getString(R.string.activate_alert_body_text));
        ((Button) findViewById(R.id.activate_alert_enable_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Charging is enabled before the result is reported and the screen closes. Both
                // buttons mark the alert as clicked, so the choice is recorded either way.
                ChargingModule.setChargingEnabled(true);
                reportResultAction(1);
                ChargingModule.markChargingAlertClicked();
                finish();
            }
        });

        ((ImageView) findViewById(R.id.activate_alert_cancel_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportResultAction(2);
                ChargingModule.markChargingAlertClicked();
                finish();
            }
        });

        ImageView imageView = (ImageView) findViewById(R.id.large_image);
        int scrHeight = getResources().getDisplayMetrics().heightPixels;
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        // The image gets 32% of the screen height, truncated toward zero: a 1920 px screen gives
        // 614 px. The params object is edited in place.
        layoutParams.height = (int) (scrHeight * 0.32);

        reportShowEvent();

        // Needs the views from setContentView and the config extra that launchChargingAlert always
        // supplies.
        bindConfigLinks(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed. The config value defaults to true, so the back key does
        // nothing unless configuration sets it to false. When closing is allowed, result 3 is set
        // and the screen finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // determine whether to close flash alert fullscreen activity when back key is pressed, according to configuration
            boolean shouldCloseByBackBtn = !ConfigStore.getBoolean(true, new String[] { "Application", "FeatureGuide", "ChargingGuide", "GuideCloseByBackBtnDisable" });
            if (shouldCloseByBackBtn) {
                reportResultAction(3);
                finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}

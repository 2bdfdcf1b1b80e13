/*
 * Shows a full-screen guide that asks the user to turn on either the call reminder or the lock
 * screen, chosen by the "guide_type" extra, while the "from" extra tells a lock-screen launch
 * (100, also the default) apart from any other. onCreate picks the layout and texts, wires the
 * enable and close buttons, and logs the shown events. The enable button switches the feature on
 * in WasherSettings, stores a large value under a key that depends on the source, logs, and
 * finishes with RESULT_OK. The close button finishes with RESULT_CANCELED. Back handling in
 * onBackPressed and onKeyDown follows one config flag that is read when the activity object is
 * built.
 */
package com.zalrano.ledflashlight.washer;

import com.tormerio.app.analytics.EventLogger;
import net.vallara.common.config.ConfigStore;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormerio.app.framework.activity.HSActivity;
import com.zalrano.ledflashlight.washer.util.AutoPilotEvents;
import com.zalrano.ledflashlight.washer.util.GuideAlertUtils;
import com.zalrano.ledflashlight.washer.util.StatusBarUtils;
import com.zalrano.ledflashlight.washer.util.WasherSettings;
import com.zalrano.ledflashlight.washer.views.RevealFlashButton;
import com.zalrano.ledflashlight.washer.welcome.AllFeatureGuideActivity;
import com.sunspotmix.torch.R;

public class LockScreenAlertFullScreenActivity extends HSActivity {

    /**
     * Read once per instance, when the activity object is constructed; it is true only when
     * ConfigStore reports GuideCloseByBackBtnDisable as false.
     */
    private boolean backPressAllowed = !ConfigStore.getBoolean(true,
            new String[]{"Application", "FeaturesGuide", "LockScreenGuide", "GuideCloseByBackBtnDisable"});

    /**
     * When backPressAllowed is false, super is not called and the back press is swallowed, so the
     * guide can only be left through its buttons.
     */
    @Override
    public void onBackPressed() {
        if (backPressAllowed) {
            super.onBackPressed();
        }
    }

    /**
     * The numeric values match what GuideAlertUtils.getLockScreenGuideType() returns, so
     * comparisons go through getValue() rather than the enum constants.
     */
    public enum AlertStyle {

        SIMPLE(0),
        ALPHA(1);

        private int value;

        AlertStyle(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String type;
        int from;
        // With no intent, the guide falls back to the call reminder as if launched from the lock
        // screen (from = 100).
        if(intent!=null) {
            type = getIntent().getStringExtra("guide_type");
            from = getIntent().getIntExtra("from", 100);
        } else {
            type = "CallReminder";
            from = 100;
        }

        boolean fromLockScreen;
        // Only the value 100 counts as a lock-screen launch; a missing "from" extra defaults to
        // 100, so it counts too.
        if(from==100) {
            fromLockScreen = true;
        } else {
            fromLockScreen = false;
        }

        // Any guide_type other than "CallReminder" takes the lock-screen path in every branch
        // below.
        final boolean callReminder = type.equals("CallReminder");

        int style = GuideAlertUtils.getLockScreenGuideType();

        if (callReminder) {
            setContentView(R.layout.activate_fullscreen_dialog);
        } else {
            // Both lock-screen styles share the alpha-background layout; SIMPLE differs only in
            // the texts set further down.
            if (style == AlertStyle.ALPHA.getValue() || style == AlertStyle.SIMPLE.getValue()) {
                setContentView(R.layout.activate_fullscreen_dialog_with_alpha_bg);
            }
        }

        StatusBarUtils.applyStatusBarStyle(this);
        AllFeatureGuideActivity.setupLegalLinks(this);

        TextView dialogTitleBarTitle = (TextView) findViewById(com.bravoria.call.R.id.dialog_title_bar_title);
        TextView title = (TextView) findViewById(R.id.dialog_title);
        TextView desc = (TextView) findViewById(com.bravoria.call.R.id.dialog_desc);
        ImageView al = (ImageView) findViewById(R.id.full_screen_dialog_album);
        ImageView ic = (ImageView) findViewById(R.id.full_screen_dialog_icon);

        if (callReminder) {
            ic.setImageResource(R.drawable.call_dialog_icon);
            al.setImageResource(R.drawable.call_dialog_album);
            dialogTitleBarTitle.setText(getString(R.string.call_guide_title));
            title.setText(getString(R.string.call_guide_subtitle));
            desc.setText(getString(R.string.call_guide_content));

        } else {
            // Only SIMPLE overrides the three texts; for ALPHA the texts from the layout itself
            // stay.
            if (style == AlertStyle.SIMPLE.getValue()) {
                dialogTitleBarTitle.setText(getString(R.string.settings_activity_lock_screen_settings));
                title.setText(getString(R.string.lock_screen_guide_subtitle));
                desc.setText(getString(R.string.settings_activity_lock_screen_settings_title));
            }
        }

        final RevealFlashButton btnReveal = (RevealFlashButton) findViewById(R.id.activate_alert_enable_button);
        btnReveal.show();
        btnReveal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whichever branch runs, the same value is stored: Integer.MAX_VALUE / 4 =
                // 536870911. The key depends on the guide type and, for the lock screen, on
                // fromLockScreen.
                if (callReminder) {
                    WasherSettings.setCallReminderEnabled(true);
                    WasherSettings.saveInt("ShowCallGuideDialog", Integer.MAX_VALUE / 4);
                } else {
                    WasherSettings.setLockScreenEnabled(true);
                    AutoPilotEvents.LockGuideEvents.logLockGuideClickOk();
                    if (fromLockScreen) {
                        WasherSettings.saveInt("ShowLockScreenGuideDialog", Integer.MAX_VALUE / 4);
                        EventLogger.logEvent("LockScreen_GuideAlert_OK");
                    } else {
                        WasherSettings.saveInt("lockScreenEnableGuideShowTimes", Integer.MAX_VALUE / 4);
                        EventLogger.logEvent("OutsideAppGuide_LockScreen_GuideLockScreen_FullScreen_Alert_OK_Clicked");
                    }
                }
                // RESULT_OK lets a caller that used startActivityForResult see that the feature
                // was turned on.
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        ImageView btnClose = (ImageView) findViewById(R.id.activate_alert_cancel_button);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The call reminder guide logs nothing on cancel; the lock-screen guide logs one
                // cancel event whatever its source.
                if (!callReminder) {
                    EventLogger.logEvent("LockScreen_GuideAlert_Cancel");
                }
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        boolean showBladeFlash = ConfigStore.getBoolean(false,
                new String[]{"Application", "FeaturesGuide", "ShowBladeFlash"});
        if (showBladeFlash) {
            // Schedules three reveal animations on the button, at 1500, 3000 and 4500 ms after
            // onCreate; a view's postDelayed runs them on the main thread.
            for (int i = 1; i <= 3; i++) {
                btnReveal.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btnReveal.startReveal();
                    }
                }, 1500 * i);
            }
        }

        // Shown events are logged only for the lock-screen guide, split by launch source in the
        // same way as the OK events.
        if (!callReminder) {
            AutoPilotEvents.LockGuideEvents.logLockGuideShown();
            if (fromLockScreen) {
                EventLogger.logEvent("LockScreen_GuideAlert_Shown");
            } else {
                EventLogger.logEvent("OutsideAppGuide_LockScreen_GuideLockScreen_FullScreen_Alert_Shown");
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true for back whether or not it finishes, so the key is consumed. When
        // backPressAllowed is false, back does nothing; when true, the activity finishes with
        // RESULT_CANCELED like the close button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (backPressAllowed) {
                setResult(RESULT_CANCELED);
                finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}

/*
 * Shows a two-in-one or three-in-one onboarding screen where the user can switch on screen flash,
 * lock screen and charging alerts together. onCreate picks the layout from the guide count and
 * then calls initViews, setupCheckboxListeners and setupButtons in that order, because each step
 * uses views the layout provides. initViews hides the row of each unavailable feature and starts
 * its checked flag equal to its availability. The checkbox listeners flip those flags and keep the
 * enable button disabled while nothing is checked. The enable button turns on each checked
 * feature, logs a click event and closes the screen.
 */
package com.zalrano.ledflashlight.washer;

import com.tormerio.app.analytics.EventLogger;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;

import com.tormerio.app.framework.activity.HSActivity;
import com.zalrano.ledflashlight.washer.util.GuideAlertUtils;
import com.zalrano.ledflashlight.washer.util.StatusBarUtils;
import com.zalrano.ledflashlight.washer.util.WasherSettings;
import com.zalrano.ledflashlight.washer.util.Utils;
import com.zalrano.ledflashlight.washer.welcome.AllFeatureGuideActivity;
import com.sunspotmix.torch.R;

public class AllInOneGuideActivity extends HSActivity {
    /**
     * Compared against GuideAlertUtils.getAllInOneGuideCount() to choose the layout and to adjust
     * spacers in initViews.
     */
    private final int twoInOneType = 2, threeInOneType = 3;
    private final String showEvent = "show", clickEvent = "click";
    private ViewGroup screenFlashContainer, screenFlashCheckboxView, lockScreenContainer, lockScreenCheckboxView;
    private ViewGroup smartChargingContainer, smartChargingCheckboxView;
    private ImageView screenFlashCheckbox, lockScreenCheckbox, smartChargingCheckbox;
    private Button enableButton;
    /**
     * These initial true values are replaced in initViews before any listener can read them.
     */
    private boolean screenFlashAvailable = true, screenFlashChecked = true;
    private boolean lockScreenAvailable = true, lockScreenChecked = true;
    private boolean smartChargingAvailable = true, smartChargingChecked = true;

    private int guideType;

    /**
     * Builds the "type" parameter from the availability flags, not the checked flags, checking
     * from the most features down. For example, with the lock screen unavailable and the other two
     * available, the first two tests fail and the type is "With_Charging&ScreenFlash". If fewer
     * than two features are available, type stays empty. Any event name other than show or click
     * logs nothing.
     */
    private void reportEvent(String eventName) {
        String type = "";
        if (lockScreenAvailable && smartChargingAvailable && screenFlashAvailable) {
            type = "With_LockScreen&Charging&ScreenFlash";
        } else if (lockScreenAvailable && smartChargingAvailable) {
            type = "With_LockScreen&Charging";
        } else if (smartChargingAvailable && screenFlashAvailable) {
            type = "With_Charging&ScreenFlash";
        } else if (lockScreenAvailable && screenFlashAvailable) {
            type = "With_LockScreen&ScreenFlash";
        }

        if (TextUtils.equals(eventName, showEvent)) {
            EventLogger.logEvent("AllInOneGuide_Show", "type", type);
        } else if (TextUtils.equals(eventName, clickEvent)) {
            EventLogger.logEvent("AllInOneGuide_OK_Clicked", "type", type);
        }
    }

    private void initViews() {
        this.screenFlashContainer = (ViewGroup) findViewById(R.id.screen_flash_container);
        this.screenFlashCheckboxView = (ViewGroup) findViewById(R.id.checkbox_screen_flash_view);
        this.screenFlashCheckbox = (ImageView) findViewById(R.id.checkbox_screen_flash);
        // The chained assignment makes an unavailable feature start unchecked, so its hidden row
        // can never be switched on by the enable button.
        this.screenFlashChecked = this.screenFlashAvailable = GuideAlertUtils.isAllInOneScreenFlashEnabled();
        if (!this.screenFlashAvailable) {
            this.screenFlashContainer.setVisibility(View.GONE);
        }

        this.lockScreenContainer = (ViewGroup) findViewById(R.id.smart_lock_screen_container);
        this.lockScreenCheckboxView = (ViewGroup) findViewById(R.id.checkbox_lock_screen_view);
        this.lockScreenCheckbox = (ImageView) findViewById(R.id.checkbox_lock_screen);
        this.lockScreenChecked = this.lockScreenAvailable = GuideAlertUtils.isAllInOneLockScreenEnabled();
        if (!this.lockScreenAvailable) {
            this.lockScreenContainer.setVisibility(View.GONE);
        }

        this.smartChargingContainer = (ViewGroup) findViewById(R.id.smart_charging_container);
        this.smartChargingCheckboxView = (ViewGroup) findViewById(R.id.checkbox_smart_charging_view);
        this.smartChargingCheckbox = (ImageView) findViewById(R.id.checkbox_smart_charging);
        this.smartChargingChecked = this.smartChargingAvailable = GuideAlertUtils.isAllInOneChargingEnabled();
        if (!this.smartChargingAvailable) {
            this.smartChargingContainer.setVisibility(View.GONE);
        }

        // The two-in-one layout has two spacers, and exactly one is hidden depending on whether
        // the screen flash row is showing.
        if (this.guideType == twoInOneType) {
            View space1 = findViewById(R.id.two_in_one_1st_space);
            View space2 = findViewById(R.id.two_in_one_2nd_space);
            if (this.screenFlashAvailable) {
                space2.setVisibility(View.GONE);
            } else {
                space1.setVisibility(View.GONE);
            }
        }
    }

    private void setupButtons() {
        this.enableButton = (Button) findViewById(R.id.activate_alert_enable_button);
        this.enableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only checked features are switched on; unchecked ones are left as they were, not
                // turned off.
                if (screenFlashChecked) {
                    com.bravoria.call.CallAssistantPrefs.setScreenFlashEnabled(true);
                }
                if (lockScreenChecked) {
                    WasherSettings.setLockScreenEnabled(true);
                }
                if (smartChargingChecked) {
                    GuideAlertUtils.setChargingAlertEnabled(true);
                }


                reportEvent(clickEvent);
                finish();
            }
        });

        // Each run resets the image to -60 px before sliding it across to the smallest screen
        // width over 750 ms. Resetting first lets the three runs at 1.5 s, 3 s and 4.5 s each
        // replay the sweep from the start.
        if (GuideAlertUtils.shouldShowBladeFlash()) {
            final ImageView actionFlash = (ImageView) findViewById(R.id.action_flash);
            Runnable flash = new Runnable() {
                @Override
                public void run() {
                    actionFlash.setVisibility(View.VISIBLE);
                    actionFlash.setTranslationX(-60F);
                    actionFlash.animate().setDuration(750).setInterpolator(new LinearInterpolator())
                            .translationX(Utils.getSmallestScreenWidth(AllInOneGuideActivity.this.getBaseContext())).start();
                }
            };
            actionFlash.postDelayed(flash, 1500);
            actionFlash.postDelayed(flash, 3000);
            actionFlash.postDelayed(flash, 4500);
        }

        ((ImageView) findViewById(R.id.activate_alert_cancel_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Also called from the promotion screen, so both screens wire their legal links the same
        // way.
        AllFeatureGuideActivity.setupLegalLinks(this);
    }

    private void setupCheckboxListeners() {
        this.screenFlashCheckboxView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The image is chosen from the old value before the flag is flipped, so picture
                // and flag stay in step.
                if (screenFlashChecked) {
                    screenFlashCheckbox.setImageResource(R.drawable.checkbox_unchecked);
                } else {
                    screenFlashCheckbox.setImageResource(R.drawable.checkbox_checked);
                }

                screenFlashChecked = !screenFlashChecked;
                updateEnableButton();
            }
        });

        this.lockScreenCheckboxView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (lockScreenChecked) {
                    lockScreenCheckbox.setImageResource(R.drawable.checkbox_unchecked);
                } else {
                    lockScreenCheckbox.setImageResource(R.drawable.checkbox_checked);
                }

                lockScreenChecked = !lockScreenChecked;
                updateEnableButton();
            }
        });

        this.smartChargingCheckboxView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (smartChargingChecked) {
                    smartChargingCheckbox.setImageResource(R.drawable.checkbox_unchecked);
                } else {
                    smartChargingCheckbox.setImageResource(R.drawable.checkbox_checked);
                }

                smartChargingChecked = !smartChargingChecked;
                updateEnableButton();
            }
        });
    }

    private void updateEnableButton() {
        // Rows hidden in initViews start unchecked, so on a two-in-one screen unchecking both
        // visible boxes is enough to disable the button.
        if (!screenFlashChecked && !lockScreenChecked && !smartChargingChecked) {
            this.enableButton.setEnabled(false);
        } else {
            this.enableButton.setEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        // When the setting disables closing by back, the press is dropped and the screen can only
        // be left through its buttons.
        if (!GuideAlertUtils.isCloseByBackBtnDisabled())
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A count other than 2 or 3 finishes at once, and the return keeps initViews from
        // searching a layout that was never set.
        guideType = GuideAlertUtils.getAllInOneGuideCount();
        if (guideType == twoInOneType) {
            setContentView(R.layout.twoinone_guide_alert);
        } else if (guideType == threeInOneType) {
            setContentView(R.layout.threeinone_guide_alert);
        } else {
            finish();
            return;
        }

        // A failure while styling the status bar is ignored so the guide still opens.
        try {
            StatusBarUtils.applyStatusBarStyle(this);
        } catch (Exception ex) {
        }
        initViews();
        setupCheckboxListeners();
        setupButtons();
        // Logged after initViews so the availability flags that reportEvent reads are already set.
        reportEvent(showEvent);
    }
}

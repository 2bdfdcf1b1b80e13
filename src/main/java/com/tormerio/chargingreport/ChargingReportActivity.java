/*
 * Shows a charging report overlay for the ChargingReport passed as the "EXTRA_KEY_CHARGING_REPORT"
 * extra, and finishes at once if that extra is absent. onCreate fills in the battery level, the
 * remaining time and the charging stage, and starts a pulse on the icon of the current stage. Work
 * that needs measured sizes waits for a one-shot global layout listener. That listener sizes the
 * animation layout, wires the close and settings controls, prepares the slide animator and only
 * then requests one native ad. When the ad arrives, it sets animateOnShow and starts the slide
 * that reveals adContainer. onDestroy releases the dialog, receiver, loader, ads and animations,
 * then reports whether an ad was shown.
 */
package com.tormerio.chargingreport;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.chargingreport.utils.DeviceUtils;
import com.tormerio.chargingreport.views.BatteryAnimationView;
import com.tormerio.chargingreport.views.BubbleAnimationView;
import com.tormerio.chargingreport.views.TipPopup;
import com.tormerio.libcharging.BatteryMonitor;
import com.tormerio.libcharging.ChargingModule;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AdItem;
import net.vallara.ads.base.view.NativeFullAdBinder;
import net.vallara.ads.nativead.AdsManager;
import net.vallara.ads.nativead.PlacementLoader;
import net.vallara.common.utils.ErrorInfo;

public class ChargingReportActivity extends BaseActivity {

    /**
     * The three offsets are converted from dp once, when the class loads, and are only added
     * together in prepareSlideAnimation to widen the slide distance.
     */
    private static final int smallOffsetPx = DeviceUtils.dpToPx(26.0f);
    private static final int mediumOffsetPx = DeviceUtils.dpToPx(26.0f + 31.0f);
    private static final int largeOffsetPx = DeviceUtils.dpToPx(51.0f);

    private View rootView;
    private View animationLayout;
    private ViewGroup adContainer;

    private View mainLayout;
    private ImageView titleIcon;
    private ImageView configIcon;
    private ImageView closeIcon;

    private PlacementLoader adLoader;
    private List<AdItem> ads = new ArrayList<>();

    /**
     * Created in prepareSlideAnimation inside the layout listener; loadNativeAd is called after
     * that, so its callback can start the animator.
     */
    private ValueAnimator slideAnimator;
    /**
     * Becomes true only when an ad list with at least one item is bound, and is reported through
     * recordAdShown in onDestroy.
     */
    private boolean animateOnShow;

    private BroadcastReceiver homeKeyReceiver;
    private BubbleAnimationView bubbleAnimationView;

    /**
     * Only one pulse runs at a time: each start method cancels the animator held here before
     * replacing it.
     */
    private ObjectAnimator statusAnimator;
    private Dialog closeDialog;

    /**
     * Fades the speed icon from 0.8 to 0.3 and back to 0.8 alpha every 1200 ms, and repeats until
     * cancelStatusAnimation is called.
     */
    private void startSpeedPulse() {
        cancelStatusAnimation();

        View icon = findViewById(R.id.charging_report_status_icon_speed);
        statusAnimator = ObjectAnimator.ofFloat(icon, View.ALPHA, 0.8f, 0.3f, 0.8f);
        statusAnimator.setDuration(1200);
        statusAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        statusAnimator.start();
    }

    /**
     * The same 1.2 s infinite alpha pulse, applied to the continuous-stage icon.
     */
    private void startContinuousPulse() {
        cancelStatusAnimation();

        View icon = findViewById(R.id.charging_report_status_icon_continuous);
        statusAnimator = ObjectAnimator.ofFloat(icon, View.ALPHA, 0.8f, 0.3f, 0.8f);
        statusAnimator.setDuration(1200);
        statusAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        statusAnimator.start();
    }

    /**
     * The same 1.2 s infinite alpha pulse, applied to the trickle-stage icon, which is used when
     * the level reaches 100.
     */
    private void startTricklePulse() {
        cancelStatusAnimation();

        View icon = findViewById(R.id.charging_report_status_icon_trickle);
        statusAnimator = ObjectAnimator.ofFloat(icon, View.ALPHA, 0.8f, 0.3f, 0.8f);
        statusAnimator.setDuration(1200);
        statusAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        statusAnimator.start();
    }

    private void cancelStatusAnimation() {
        if (statusAnimator != null) {
            statusAnimator.cancel();
        }
    }

    /**
     * Builds the confirmation dialog lazily and reuses it while it is open. Both buttons clear
     * closeDialog after dismissing it, so the next call builds a fresh one.
     */
    private void showCloseDialog() {
        if (closeDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CloseDialogTheme);

            String titleText = getString(R.string.acb_charging_report_close_dialog_title);
            SpannableString ss = new SpannableString(titleText);
            // The span covers the whole title, from index 0 to its length, and tints it a mostly
            // opaque black; the message below gets a lighter translucent black.
            ss.setSpan(new ForegroundColorSpan(0xdf000000), 0, titleText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setTitle(ss);

            String contentText = getString(R.string.acb_charging_report_close_dialog_content);
            SpannableString contentSpan = new SpannableString(contentText);
            contentSpan.setSpan(new ForegroundColorSpan(0x8a000000), 0, contentText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setMessage(contentSpan);

            // The positive action only logs the "NotNow" event and dismisses; the report stays
            // enabled and the activity stays open.
            builder.setPositiveButton(getString(R.string.acb_charging_report_close_dialog_positive_action),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (closeDialog != null) {
                            ChargingReportManager.getInstance().logEvent("ChargingReportView_Settings_Dismiss_Alert_NotNow_Clicked", false);
                            closeDialog.dismiss();
                            closeDialog = null;
                        }
                    }
                });
            builder.setNegativeButton(getString(R.string.acb_charging_report_close_dialog_negative_action),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The report is disabled before the null check, so it is switched off even
                        // if closeDialog was already cleared.
                        ChargingModule.setChargingReportEnabled(false);
                        if (closeDialog != null) {
                            ChargingReportManager.getInstance().logEvent("ChargingReportView_Settings_Dismiss_Alert_TurnOff_Clicked", false);
                            DeviceUtils.showToast(ChargingReportManager.getInstance().getAlertText(), Toast.LENGTH_SHORT);
                            closeDialog.dismiss();
                            closeDialog = null;
                            finish();
                            overridePendingTransition(0, 0);
                        }
                    }
                });
            closeDialog = builder.create();
            // Button colours are applied in the show listener because an AlertDialog's buttons can
            // be fetched only once the dialog has been shown.
            closeDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                        ContextCompat.getColor(HSApplication.getAppContext(), R.color.charging_screen_alert_negative_action));
                    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                        ContextCompat.getColor(HSApplication.getAppContext(), R.color.charging_screen_alert_positive_action));
                }
            });
        }
        closeDialog.show();
    }

    /**
     * The slide grows animationLayout from its current height H to H plus half its width plus the
     * three offsets. For example, with a width of 720 px and density 2 the offsets are 52, 114 and
     * 102 px, so the height goes from H to H + 628 over 667 ms.
     */
    private void prepareSlideAnimation() {
        int adWidth = animationLayout.getWidth() / 2 + smallOffsetPx + mediumOffsetPx + largeOffsetPx;
        int adHeight = animationLayout.getHeight();

        slideAnimator = ValueAnimator.ofInt(adHeight, adWidth + adHeight);
        slideAnimator.setInterpolator(new DecelerateInterpolator());
        slideAnimator.setDuration(667);
        slideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // adContainer is made visible only when the slide starts, so the ad appears
                // together with the growing layout.
                adContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

            }
        });

        slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (int) animation.getAnimatedValue();
                setViewHeight(animationLayout, animatedValue);
            }
        });
    }

    /**
     * Requests a single ad (count 1), and only the first time; later calls do nothing while
     * adLoader exists.
     */
    private void loadNativeAd() {
        if (adLoader == null) {
            adLoader = AdsManager.createLoader(ChargingReportManager.getInstance().getConfigName());
            adLoader.load(1, new PlacementLoader.PlacementCallback() {
                @Override
                public void onSuccess(PlacementLoader loader, List<AdItem> adItemList) {
                    // ad load failed
                    if (adItemList == null || adItemList.isEmpty()) {
                        return;
                    }

                    // ad loaded
                    ads.addAll(adItemList);
                    // Any earlier ad view is removed, and only the first loaded item is inflated
                    // into the container.
                    adContainer.removeAllViews();
                    adContainer.addView(NativeFullAdBinder.inflateView(ChargingReportActivity.this, adContainer, ads.get(0)));
                    animateOnShow = true;
                    slideAnimator.start();
                }

                @Override
                public void onFailure(PlacementLoader loader, ErrorInfo adError) {
                }
            });
        }
    }

    /**
     * Every finish, whatever triggers it, suppresses the exit transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Suppresses the opening transition so the overlay appears without a system animation.
        overridePendingTransition(R.anim.no_anim, R.anim.no_anim);

        setContentView(R.layout.activity_charging_report);

        rootView = findViewById(R.id.charging_report_root_view);
        animationLayout = findViewById(R.id.charging_report_animation_layout);
        mainLayout = findViewById(R.id.charging_report_main_layout);

        titleIcon = (ImageView) findViewById(R.id.charging_report_title_icon);
        titleIcon.setImageResource(ChargingReportManager.getInstance().getConfigType());

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(ChargingReportManager.getInstance().getConfigTitle());

        configIcon = (ImageView) findViewById(R.id.charging_report_config_icon);
        closeIcon = (ImageView) findViewById(R.id.charging_report_close_icon);
        adContainer = (ViewGroup) findViewById(R.id.charging_report_ad_container);

        // Finishes the overlay when the system closes dialogs because the home key was pressed. It
        // is registered before the report check, so onDestroy can always try to unregister it.
        homeKeyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                    String reason = intent.getStringExtra("reason");
                    if (TextUtils.equals(reason, "homekey")) {
                        finish();
                        overridePendingTransition(0, 0);
                    }
                }
            }
        };
        IntentFilter homeKeyFilter = new IntentFilter();
        homeKeyFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homeKeyReceiver, homeKeyFilter);

        Intent intent = getIntent();
        ChargingReport report = intent.getParcelableExtra("EXTRA_KEY_CHARGING_REPORT");
        if (report == null) {
            finish();
            return;
        }

        TextView tvRemainBatteryPercentage = (TextView) findViewById(R.id.tv_remain_battery);
        TextView tvRemainBatteryUnit = (TextView) findViewById(R.id.tv_remain_battery_unit);
        tvRemainBatteryPercentage.setText(String.valueOf(BatteryMonitor.getInstance().getLevel()));

        // A negative estimate is clamped to 0, so the formatted time never goes below zero.
        int remainMinutes = BatteryMonitor.getInstance().getRemainingMinutes();
        if (remainMinutes < 0) {
            remainMinutes = 0;
        }

        TextView tvRemainTime = (TextView) findViewById(R.id.tv_remain_time);
        boolean isOvercharge = false;
        // Statuses -1 and 0 show the time left, or "fully charged" at level 100, in green. Status
        // 1 marks overcharge in red and is passed to the battery animation. Any other value leaves
        // the time text and colours as set in the layout.
        switch (report.calcChargingStatus(ChargingReportManager.getOverChargeThresholdMillis(), ChargingReportManager.getSlowThresholdMillis())) {
            case -1:
            case 0:
                if (BatteryMonitor.getInstance().getLevel() < 100) {
                    // Minutes are multiplied by a long constant so the milliseconds value cannot
                    // overflow an int; for example, 90 minutes becomes 5,400,000 ms.
                    tvRemainTime.setText(getString(R.string.acb_charging_report_fully_charge_left, DeviceUtils.formatDuration(remainMinutes * 60000L)));
                } else {
                    tvRemainTime.setText(getString(R.string.acb_charging_report_fully_charged));
                }
                tvRemainBatteryPercentage.setTextColor(getResources().getColor(R.color.charging_report_battery_green));
                tvRemainBatteryUnit.setTextColor(getResources().getColor(R.color.charging_report_battery_green));
                break;
            case 1:
                isOvercharge = true;
                tvRemainTime.setText(getString(R.string.acb_charging_report_overcharge));
                tvRemainBatteryPercentage.setTextColor(getResources().getColor(R.color.charging_report_battery_red));
                tvRemainBatteryUnit.setTextColor(getResources().getColor(R.color.charging_report_battery_red));
                break;
        }

        View speedButton = findViewById(R.id.icon_speed);
        speedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceUtils.showToastResource(R.string.acb_charging_report_toast_speed, Toast.LENGTH_LONG);
            }
        });
        View continuousButton = findViewById(R.id.icon_continuous);
        continuousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceUtils.showToastResource(R.string.acb_charging_report_toast_continuous, Toast.LENGTH_LONG);
            }
        });
        View trickleButton = findViewById(R.id.icon_trickle);
        trickleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceUtils.showToastResource(R.string.acb_charging_report_toast_trickle, Toast.LENGTH_LONG);
            }
        });

        // The stage follows the battery level. Below 80 the left line and the continuous
        // background are set inactive and the speed icon pulses. From 80 to 99 the continuous icon
        // pulses. At 100 the right line and the trickle background are set active and the trickle
        // icon pulses.
        if (BatteryMonitor.getInstance().getLevel() < 80) {
            findViewById(R.id.charging_report_line_left).setBackgroundColor(getResources().getColor(
                R.color.charging_report_status_inactive));
            findViewById(R.id.charging_report_status_bg_continuous).setBackgroundResource(R.drawable.charging_report_status_bg_inactive);
            startSpeedPulse();
        } else if (BatteryMonitor.getInstance().getLevel() < 100) {
            startContinuousPulse();
        } else {
            findViewById(R.id.charging_report_line_right).setBackgroundColor(getResources().getColor(
                R.color.charging_report_status_active));
            findViewById(R.id.charging_report_status_bg_trickle).setBackgroundResource(R.drawable.charging_report_status_bg_active);
            startTricklePulse();
        }

        final BatteryAnimationView batteryAnimationView = (BatteryAnimationView) findViewById(R.id.battery_animation_view);
        batteryAnimationView.setIsOvercharged(isOvercharge);
        bubbleAnimationView = (BubbleAnimationView) findViewById(R.id.bubble_animation_view);

        // Layout-dependent setup runs here because view sizes are zero until the first layout
        // pass.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first so this block runs once. Older platforms only
                // have the deprecated removal method.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                int mainHeight = mainLayout.getHeight();
                // The animation layout starts at the main layout's height, which is the base that
                // the slide animation later grows from.
                setViewHeight(animationLayout, mainHeight);

                int rootAlpha = 138;
                // Alpha 138 out of 255 gives a translucent black backdrop behind the report.
                int rootColor = Color.argb(rootAlpha, 0, 0, 0);
                rootView.setBackgroundColor(rootColor);

                // If finishing was already requested, for example because the report extra was
                // missing, none of the controls, the animator or the ad request are set up.
                if (isFinishing()) {
                    return;
                }

                closeIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ChargingReportManager.getInstance().logEvent("ChargingReportView_Close_Clicked", false);
                        finish();
                        overridePendingTransition(0, 0);
                    }
                });

                View popupView = getLayoutInflater().inflate(R.layout.charging_report_disable_popup_view, (ViewGroup) rootView, false);

                final TextView turnOffView = (TextView) DeviceUtils.findViewOf(popupView, R.id.tv_turn_off);
                turnOffView.setText(getString(R.string.acb_charging_report_disable_charging));
                // The text is measured with unspecified size before the popup is shown, so its
                // measured width can position the popup when the settings icon is clicked.
                turnOffView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

                final TipPopup tipPopup = new TipPopup(ChargingReportActivity.this);
                tipPopup.setAnimationStyle(0);
                tipPopup.setContentView(popupView);
                tipPopup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tipPopup.dismiss();
                    }
                });
                turnOffView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChargingReportManager.getInstance().logEvent("ChargingReportView_Settings_Dismiss_Clicked", false);
                        tipPopup.dismiss();

                        // When the alert is enabled, turning the report off needs confirmation in
                        // showCloseDialog. Otherwise the report is disabled, a toast is shown and
                        // the overlay closes immediately.
                        if (ChargingReportManager.getInstance().isAlertEnabled()) {
                            showCloseDialog();
                        } else {
                            ChargingModule.setChargingReportEnabled(false);
                            DeviceUtils.showToast(ChargingReportManager.getInstance().getAlertText(), Toast.LENGTH_SHORT);
                            finish();
                            overridePendingTransition(0, 0);
                            ChargingReportManager.getInstance().logEvent("ChargeReport_Disabled", false, "Entrance", "Alert");
                        }
                    }
                });

                configIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int configIconWidth = configIcon.getWidth();
                        int popupViewWidth = turnOffView.getMeasuredWidth();

                        // In RTL the popup is shifted by half the icon's left padding. In LTR it
                        // is right-aligned inside the padding; for example, an icon width of 96, a
                        // text width of 200 and a right padding of 24 give xOff = 96 - 200 - 24 =
                        // -128.
                        int xOff;
                        if (DeviceUtils.isRtl()) {
                            int configIconPadding = configIcon.getPaddingLeft();
                            xOff = configIconPadding / 2;
                        } else {
                            int configIconPadding = configIcon.getPaddingRight();
                            xOff = configIconWidth - popupViewWidth - configIconPadding;
                        }
                        // The popup is lifted by four fifths of the icon height so it overlaps the
                        // icon. A height of 96 gives -384 / 5 = -76 after integer truncation.
                        int yOff = -configIcon.getHeight() * 4 / 5;

                        tipPopup.showAsDropDown(configIcon, xOff, yOff);
                        ChargingReportManager.getInstance().logEvent("ChargingReportView_Settings_Clicked", false);
                    }
                });

                prepareSlideAnimation();
                // The slide runs once an ad has arrived: here if it already had, else when
                // loadNativeAd's ad comes.
                if (animateOnShow) {
                    slideAnimator.start();
                }

                loadNativeAd();

                batteryAnimationView.start();
                // The bubbles start 500 ms after the battery animation, staggering the two
                // effects.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bubbleAnimationView.start();
                    }
                }, 500);
            }
        });
        ChargingReportManager.getInstance().logEvent("ChargingReportView_Show", false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (closeDialog != null) {
            closeDialog.dismiss();
        }

        // unregisterReceiver throws if the receiver is not registered, so the exception is
        // swallowed to let the rest of the cleanup run.
        try {
            unregisterReceiver(homeKeyReceiver);
        } catch (Exception e) {
        }
        if (adLoader != null) {
            adLoader.cancel();
        }
        // Each loaded ad is released and the list is cleared, so no ad object outlives the
        // activity.
        for (AdItem adItem : ads) {
            adItem.release();
        }
        ads.clear();
        cancelStatusAnimation();
        if (bubbleAnimationView != null) {
            bubbleAnimationView.stop();
        }

        // animateOnShow tells the manager whether an ad was actually bound during this showing.
        ChargingReportManager.getInstance().recordAdShown(ChargingReportManager.getInstance().getConfigName(), animateOnShow);
    }

}

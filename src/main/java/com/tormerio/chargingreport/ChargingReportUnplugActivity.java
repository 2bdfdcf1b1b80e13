/*
 * Shows a charging report after the charger is unplugged: the battery level, plus the charging
 * duration and percentage gained from a ChargingReport passed in the launching intent. If that
 * extra is missing, the activity finishes at once and none of the layout, popup, ad or show-event
 * work is set up. Otherwise, after the first layout pass it wires up the close button, a settings
 * popup that can turn the report off, and a height animation, then requests one native ad. A
 * delivered ad is inflated into adContainer, and animator grows animationLayout to fit it. The
 * home key also finishes the screen, and onDestroy dismisses the dialog, cancels loading, releases
 * ads and records whether an ad was shown.
 */
package com.tormerio.chargingreport;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.chargingreport.utils.DeviceUtils;
import com.tormerio.chargingreport.views.TipPopup;
import com.tormerio.libcharging.BatteryMonitor;
import com.tormerio.libcharging.ChargingModule;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AdItem;
import net.vallara.ads.base.view.NativeFullAdBinder;
import net.vallara.ads.nativead.AdsManager;
import net.vallara.ads.nativead.PlacementLoader;
import net.vallara.common.utils.ErrorInfo;

public class ChargingReportUnplugActivity extends BaseActivity {

    private ImageView titleIcon;
    private ImageView configIcon;
    private ImageView closeIcon;
    private TextView chargingTimeText;
    private TextView batteryChargedText;

    private View rootView;
    private View animationLayout;
    private View mainLayout;
    private ViewGroup adContainer;

    /**
     * Confirmation dialog built lazily by showCloseDialog; both buttons null it after dismissing,
     * and onDestroy dismisses it if still set.
     */
    private Dialog closeDialog;
    /**
     * Created in prepareAnimation once layout sizes are known, and started when an ad has been
     * inflated.
     */
    private ValueAnimator animator;

    /**
     * Set only in the ad success callback; it decides whether the layout callback starts the
     * growth and what onDestroy records.
     */
    private boolean shouldAnimate;

    /**
     * Created once, on the first layout, by loadNativeAd; onDestroy cancels it.
     */
    private PlacementLoader adLoader;
    /**
     * Keeps every delivered ad so each can be released in onDestroy.
     */
    private List<AdItem> adList = new ArrayList<>();

    /**
     * Finishes the screen on the home key. It is registered before the report extra is checked, so
     * it is registered on the early-finish path too.
     */
    private BroadcastReceiver homeKeyReceiver;

    /**
     * Added to half of animationLayout's width to give the extra height the ad needs.
     */
    private static final int smallOffset = DeviceUtils.dpToPx(26);
    private static final int largeOffset = DeviceUtils.dpToPx(64);
    private static final int mediumOffset = DeviceUtils.dpToPx(51);

    /**
     * Shows the turn-off confirmation, creating and caching it on first use. The positive button
     * logs and closes it. The negative button disables the charging report, shows the alert text
     * as a toast and finishes.
     */
    private void showCloseDialog() {

        if (closeDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CloseDialogTheme);

            String title = getString(R.string.acb_charging_report_close_dialog_title);
            SpannableString spannableTitle = new SpannableString(title);
            // Title in black at alpha 0xDF (about 87%); the message uses 0x8A (about 54%).
            spannableTitle.setSpan(new ForegroundColorSpan(0xDF000000), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setTitle(spannableTitle);

            String content = getString(R.string.acb_charging_report_close_dialog_content);
            SpannableString spannableContent = new SpannableString(content);
            spannableContent.setSpan(new ForegroundColorSpan(0x8A000000), 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setMessage(spannableContent);

            builder.setPositiveButton(getString(R.string.acb_charging_report_close_dialog_positive_action), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The null check skips a repeated click once the field was cleared; clearing
                    // it means the next showCloseDialog builds a new dialog.
                    if (closeDialog != null) {
                        closeDialog.dismiss();
                        closeDialog = null;

                        ChargingReportManager.getInstance().logEvent("ChargingReportView_Settings_Dismiss_Alert_NotNow_Clicked", false);
                    }
                }
            });

            builder.setNegativeButton(getString(R.string.acb_charging_report_close_dialog_negative_action), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Disabling happens before the null check, so it takes effect even if the
                    // field is already null.
                    ChargingModule.setChargingReportEnabled(false);
                    if (closeDialog != null) {
                        ChargingReportManager.getInstance().logEvent("ChargingReportView_Settings_Dismiss_Alert_TurnOff_Clicked", false);
                        DeviceUtils.showToast(ChargingReportManager.getInstance().getAlertText(), Toast.LENGTH_SHORT);
                        closeDialog.dismiss();
                        closeDialog = null;

                        ChargingReportUnplugActivity.this.finish();
                        ChargingReportUnplugActivity.this.overridePendingTransition(0, 0);
                    }
                }
            });
            closeDialog = builder.create();
            // Buttons exist only once the AlertDialog is shown, so their colors are set in the
            // show listener.
            closeDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Button negativeButton = ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_NEGATIVE);
                    negativeButton.setTextColor(ContextCompat.getColor(HSApplication.getAppContext(), R.color.charging_screen_alert_negative_action));
                    Button positiveButton = ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE);
                    positiveButton.setTextColor(ContextCompat.getColor(HSApplication.getAppContext(), R.color.charging_screen_alert_positive_action));
                }
            });
        }

        closeDialog.show();
    }

    /**
     * Grows animationLayout from its laid-out height by width / 2 plus the three offsets over 667
     * ms, decelerating. With a 900 px width and offsets totalling 300 px, the target is initHeight
     * + 750. It reads sizes, so it is only called from the layout callback.
     */
    private void prepareAnimation() {

        int heightOffset = +animationLayout.getWidth() / 2 + smallOffset + largeOffset + mediumOffset;
        final int initHeight = animationLayout.getHeight();
        animator = ValueAnimator.ofInt(initHeight, initHeight + heightOffset);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(667);
        animator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                // Reveals the ad container as the height starts to grow.
                adContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });
        // Applies each interpolated height to animationLayout.
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setViewHeight(animationLayout, (Integer) animation.getAnimatedValue());
            }
        });
    }

    /**
     * Asks for a single ad once. The first returned ad is inflated into adContainer, then
     * shouldAnimate is set and the animator started; an empty list or a failure changes nothing.
     */
    private void loadNativeAd() {
        if (adLoader == null) {
            adLoader = AdsManager.createLoader(ChargingReportManager.getInstance().getConfigName());
            adLoader.load(1, new PlacementLoader.PlacementCallback() {
                @Override
                public void onSuccess(PlacementLoader loader, List<AdItem> ads) {
                    if (!ads.isEmpty()) {
                        adList.addAll(ads);
                        // Only the first ad is shown even if more were delivered; the rest are
                        // still released in onDestroy.
                        adContainer.addView(NativeFullAdBinder.inflateView(ChargingReportUnplugActivity.this, adContainer, ads.get(0)));
                        shouldAnimate = true;
                        animator.start();
                    }
                }

                @Override
                public void onFailure(PlacementLoader loader, ErrorInfo error) {
                }

            });
        }
    }

    /**
     * All finishes from this screen skip the exit animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses no_anim on both sides so the screen opens without a visible transition.
        overridePendingTransition(R.anim.no_anim, R.anim.no_anim);

        setContentView(R.layout.activity_charging_report_unplug);

        rootView = findViewById(R.id.charging_report_root_view);
        animationLayout = findViewById(R.id.charging_report_animation_layout);
        mainLayout = findViewById(R.id.charging_report_main_layout);

        titleIcon = (ImageView) findViewById(R.id.charging_report_title_icon);
        titleIcon.setImageResource(ChargingReportManager.getInstance().getConfigType());
        ((TextView) findViewById(R.id.title)).setText(ChargingReportManager.getInstance().getConfigTitle());

        configIcon = (ImageView) findViewById(R.id.charging_report_config_icon);
        closeIcon = (ImageView) findViewById(R.id.charging_report_close_icon);

        chargingTimeText = (TextView) findViewById(R.id.charging_report_charging_time_content);
        batteryChargedText = (TextView) findViewById(R.id.charging_report_battery_charged_content);

        adContainer = (ViewGroup) findViewById(R.id.charging_report_ad_container);

        ((TextView) findViewById(R.id.charging_report_unplug_battery)).setText(NumberFormat.getInstance().format(BatteryMonitor.getInstance().getLevel()));

        homeKeyReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                    String reason = intent.getStringExtra("reason");
                    if (TextUtils.equals("homekey", reason)) {
                        ChargingReportUnplugActivity.this.finish();
                        ChargingReportUnplugActivity.this.overridePendingTransition(0, 0);
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

        registerReceiver(homeKeyReceiver, filter);

        // Reads the report extra; a null intent or missing extra leaves report null.
        Intent intent = getIntent();
        ChargingReport report = null;
        if (intent != null) {
            report = intent.getParcelableExtra("EXTRA_KEY_CHARGING_REPORT");
        }

        // Without a report there is nothing to show, so the screen closes before any layout work
        // or show event.
        if (report == null) {
            finish();
        } else {

            chargingTimeText.setText(DeviceUtils.formatDuration(report.getChargingDuration()));
            // A non-positive percentage is shown as 0, so -3 displays "0%" and 42 displays "42%".
            batteryChargedText.setText((report.getChargingPercentage() > 0 ? report.getChargingPercentage() : 0) + "%");

            // Runs once after the first layout, when view sizes are known; the listener
            // unregisters itself at the start.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {

                    // Pre-API 16 devices only have the older removeGlobalOnLayoutListener name.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                    // mainLayout's height becomes animationLayout's starting height, which
                    // prepareAnimation then grows from.
                    final int initialHeight = mainLayout.getHeight();

                    setViewHeight(animationLayout, initialHeight);

                    // Semi-transparent black backdrop, alpha 138 of 255 (about 54%).
                    int backgroundColor = Color.argb(138, 0, 0, 0);
                    rootView.setBackgroundColor(backgroundColor);

                    // If the screen is already finishing, for example after the home key,
                    // listeners, popup and ad loading are skipped.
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

                    final View popupContentView = getLayoutInflater().inflate(R.layout.charging_report_disable_popup_view, (ViewGroup) rootView, false);

                    final TextView turnOffText = (TextView) DeviceUtils.findViewOf(popupContentView, R.id.tv_turn_off);
                    turnOffText.setText(getString(R.string.acb_charging_report_disable_charging));
                    // Measuring with unspecified specs fills getMeasuredWidth before the popup is
                    // shown; the config icon click uses it for positioning.
                    turnOffText.measure(0, 0);

                    // Popup offering the turn-off action; tapping the popup itself dismisses it.
                    final TipPopup tipPopup = new TipPopup(ChargingReportUnplugActivity.this);
                    tipPopup.setBackgroundColor(0);
                    tipPopup.setContentView(popupContentView);
                    tipPopup.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tipPopup.dismiss();
                        }
                    });

                    turnOffText.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            ChargingReportManager.getInstance().logEvent("ChargingReportView_Settings_Dismiss_Clicked", false);

                            tipPopup.dismiss();

                            // Confirmation is asked only when the alert is enabled; otherwise the
                            // report is disabled, a toast shown and the screen finished directly.
                            if (ChargingReportManager.getInstance().isAlertEnabled()) {
                                showCloseDialog();
                            } else {
                                ChargingModule.setChargingReportEnabled(false);
                                DeviceUtils.showToast(ChargingReportManager.getInstance().getAlertText(), Toast.LENGTH_SHORT);

                                ChargingReportUnplugActivity.this.finish();
                                ChargingReportUnplugActivity.this.overridePendingTransition(0, 0);

                                ChargingReportManager.getInstance().logEvent("ChargeReport_Disabled", false, "Entrance", "Alert");
                            }
                        }
                    });

                    configIcon.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            int xOffset = 0;
                            int configIconWidth = configIcon.getWidth();
                            int configTextWidth = turnOffText.getMeasuredWidth();

                            // On RTL layouts the popup is offset by the icon's padding only
                            if (DeviceUtils.isRtl()) {
                                xOffset = configIcon.getPaddingLeft() / 2;
                            } else {
                                // Left-to-right placement: icon width minus text width minus right
                                // padding, so a 100 px icon, 280 px text and 10 px padding give
                                // -190.
                                xOffset = configIconWidth - configTextWidth - configIcon.getPaddingRight();
                            }

                            // The popup is lifted over the icon by four fifths of its height, e.g.
                            // a 100 px icon gives a y offset of -80.
                            tipPopup.showAsDropDown(configIcon, xOffset, -configIcon.getHeight() * 4 / 5);
                            ChargingReportManager.getInstance().logEvent("ChargingReportView_Settings_Clicked", false);
                        }
                    });

                    // The animator must exist before loadNativeAd, whose success callback starts
                    // it.
                    prepareAnimation();
                    if (shouldAnimate) {
                        animator.start();
                    }

                    // Requested last, after the animator is ready.
                    loadNativeAd();
                }
            });

            // Logged only when a report was found, before layout completes.
            ChargingReportManager.getInstance().logEvent("ChargingReportView_Show", false);

        }
    }

    /**
     * Dismisses any open dialog, unregisters the receiver, cancels ad loading, releases every ad
     * and records whether one was shown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismisses the cached confirmation if it is still set when the screen goes away.
        if (closeDialog != null) {
            closeDialog.dismiss();
        }

        try {
            unregisterReceiver(homeKeyReceiver);
        } catch (Exception e) {
            // receiver may not be registered
        }

        if (adLoader != null) {
            adLoader.cancel();
        }

        // Releases every delivered ad, then empties the list.
        for (AdItem ad : adList) {
            ad.release();
        }
        adList.clear();

        // Records whether an ad was inflated on this screen, using shouldAnimate.
        ChargingReportManager.getInstance().recordAdShown(ChargingReportManager.getInstance().getConfigName(), shouldAnimate);
    }
}

/*
 * Shows a charging report screen while the device is charging, filled with a status and the
 * remaining charging time from BatteryMonitor. After the first layout pass it wires up the close
 * button, a settings popup that can turn the report off, and a height animation. It then requests
 * one native ad. When an ad arrives it is inflated into adContainer, and animator grows
 * animationLayout to make room for it. The animator must exist before an ad can arrive, which
 * holds because loadNativeAd is only called after prepareAnimation. The home key, the close icon
 * or turning the report off each finish the activity with no transition, and onDestroy cancels
 * loading, releases ads and records whether an ad was shown.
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

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AdItem;
import net.vallara.ads.base.view.NativeFullAdBinder;
import net.vallara.ads.nativead.AdsManager;
import net.vallara.ads.nativead.PlacementLoader;
import net.vallara.common.utils.ErrorInfo;

public class ChargingReportPlugActivity extends BaseActivity {

    private ImageView titleIcon;
    private TextView statusText;
    private ImageView configIcon;
    private ImageView closeIcon;
    private ImageView statusIcon;
    private TextView remainingText;
    private TextView timeOverchargedText;

    private View rootView;
    private View animationLayout;
    private View mainLayout;
    private ViewGroup adContainer;

    /**
     * Cached confirmation dialog, built on first use by showCloseDialog and reset to null by
     * either button, so the next request builds a fresh one.
     */
    private Dialog closeDialog;
    /**
     * Height animator created in prepareAnimation after layout and started by the ad loader's
     * success callback.
     */
    private ValueAnimator animator;

    /**
     * Becomes true once an ad has been added to adContainer; onDestroy passes it to recordAdShown
     * as whether this screen showed an ad.
     */
    private boolean shouldAnimate;
    /**
     * Analytics value sent with each event of this screen; onCreate sets it to "OnCharge" and
     * nothing changes it.
     */
    private String chargingStatus;

    /**
     * Created at most once by loadNativeAd; the null check there stops a second request, and
     * onDestroy cancels it.
     */
    private PlacementLoader adLoader;
    /**
     * Holds every ad the loader delivers so onDestroy can release each one, although only the
     * first is displayed.
     */
    private List<AdItem> adList = new ArrayList<>();

    /**
     * Finishes the screen when the home key closes system dialogs; registered in onCreate and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver homeKeyReceiver;

    /**
     * These three fixed offsets are added to half of animationLayout's width in prepareAnimation
     * to get the extra height the ad needs.
     */
    private static final int smallOffset = DeviceUtils.dpToPx(26);
    private static final int largeOffset = DeviceUtils.dpToPx(64);
    private static final int mediumOffset = DeviceUtils.dpToPx(51);

    /**
     * Builds the turn-off confirmation dialog on first call and shows it. The positive button only
     * logs and closes it. The negative button disables the charging report, shows the alert text
     * as a toast and finishes the activity.
     */
    private void showCloseDialog() {

        if (closeDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CloseDialogTheme);

            String title = getString(R.string.acb_charging_report_close_dialog_title);
            SpannableString spannableTitle = new SpannableString(title);
            // Alpha 0xDF (223 of 255, about 87%) black for the title; the message below uses 0x8A
            // (138, about 54%).
            spannableTitle.setSpan(new ForegroundColorSpan(0xDF000000), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setTitle(spannableTitle);

            String content = getString(R.string.acb_charging_report_close_dialog_content);
            SpannableString spannableContent = new SpannableString(content);
            spannableContent.setSpan(new ForegroundColorSpan(0x8A000000), 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setMessage(spannableContent);

            builder.setPositiveButton(getString(R.string.acb_charging_report_close_dialog_positive_action), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Guards against a click after the field was cleared; nulling it afterwards
                    // makes showCloseDialog rebuild the dialog next time.
                    if (closeDialog != null) {
                        ChargingReportManager.getInstance().logEvent("ChargingReportView_Settings_Dismiss_Alert_NotNow_Clicked", false, "ChargingStatus", chargingStatus);
                        closeDialog.dismiss();
                        closeDialog = null;
                    }
                }
            });

            builder.setNegativeButton(getString(R.string.acb_charging_report_close_dialog_negative_action), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The report is turned off even when closeDialog is already null; only the
                    // log, toast and finish depend on the field.
                    ChargingModule.setChargingReportEnabled(false);
                    if (closeDialog != null) {
                        ChargingReportManager.getInstance().logEvent("ChargingReportView_Settings_Dismiss_Alert_TurnOff_Clicked", false, "ChargingStatus", chargingStatus);
                        DeviceUtils.showToast(ChargingReportManager.getInstance().getAlertText(), Toast.LENGTH_SHORT);
                        closeDialog.dismiss();
                        closeDialog = null;

                        ChargingReportPlugActivity.this.finish();
                        ChargingReportPlugActivity.this.overridePendingTransition(0, 0);
                    }
                }
            });
            closeDialog = builder.create();
            // Button colors are applied on show because AlertDialog creates its buttons only when
            // the dialog is shown, so getButton would return null before that.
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
     * Builds the animator that grows animationLayout from its current height by half its width
     * plus the three offsets, so it must run after layout when both sizes are known. For example,
     * a width of 1000 px and offsets summing to 400 px animate from initHeight to initHeight + 900
     * over 667 ms, slowing towards the end.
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
                // The ad container becomes visible as the growth begins, so the ad shows while the
                // space opens up.
                adContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });
        // Each frame writes the current interpolated height into animationLayout.
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setViewHeight(animationLayout, (Integer) animation.getAnimatedValue());
            }
        });
    }

    /**
     * Requests one ad for the configured placement. On success the first ad is inflated into
     * adContainer, shouldAnimate is set and the height animation starts. A failure or an empty
     * list leaves the screen unchanged.
     */
    private void loadNativeAd() {
        if (adLoader == null) {
            adLoader = AdsManager.createLoader(ChargingReportManager.getInstance().getConfigName());
            adLoader.load(1, new PlacementLoader.PlacementCallback() {
                @Override
                public void onSuccess(PlacementLoader loader, List<AdItem> ads) {
                    if (!ads.isEmpty()) {
                        adList.addAll(ads);
                        adContainer.addView(NativeFullAdBinder.inflateView(ChargingReportPlugActivity.this, adContainer, ads.get(0)));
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
     * Every finish, including those from listeners and the receiver, suppresses the exit animation
     * here.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // no_anim for both enter and exit, so the screen appears without a visible transition.
        overridePendingTransition(R.anim.no_anim, R.anim.no_anim);

        setContentView(R.layout.activity_charging_report_plug);

        rootView = findViewById(R.id.charging_report_root_view);
        animationLayout = findViewById(R.id.charging_report_animation_layout);
        mainLayout = findViewById(R.id.charging_report_main_layout);

        titleIcon = (ImageView) findViewById(R.id.charging_report_title_icon);
        titleIcon.setImageResource(ChargingReportManager.getInstance().getConfigType());
        ((TextView) findViewById(R.id.title)).setText(ChargingReportManager.getInstance().getConfigTitle());

        configIcon = (ImageView) findViewById(R.id.charging_report_config_icon);
        closeIcon = (ImageView) findViewById(R.id.charging_report_close_icon);

        statusIcon = (ImageView) findViewById(R.id.charging_report_status_icon);
        statusText = (TextView) findViewById(R.id.charging_report_status_text);
        remainingText = (TextView) findViewById(R.id.charging_report_overcharged_or_remaining);
        timeOverchargedText = (TextView) findViewById(R.id.charging_report_time_overcharged_content);

        adContainer = (ViewGroup) findViewById(R.id.charging_report_ad_container);

        int remaining = BatteryMonitor.getInstance().getRemainingMinutes();
        // Negative remaining minutes are clamped to 0, so the text never shows a negative
        // duration.
        int time = remaining < 0 ? 0 : remaining;

        chargingStatus = "OnCharge";
        statusText.setText(R.string.acb_charging_report_status_good);
        String overchargedOrRemaining = getString(R.string.acb_charging_report_remain_charging);

        // Minutes are converted to milliseconds as a long; 45 minutes becomes 2,700,000 ms.
        timeOverchargedText.setText(DeviceUtils.formatDuration(time * 60000L));
        // Line breaks in the resource text are replaced by spaces before display.
        overchargedOrRemaining = overchargedOrRemaining.replace("\n", " ");
        remainingText.setText(overchargedOrRemaining);

        // Setup that needs measured views runs here, after the first layout; the listener removes
        // itself so this happens once.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                // Before API 16 only the older removeGlobalOnLayoutListener name exists.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                // animationLayout starts at mainLayout's measured height, the base the ad
                // animation grows from.
                final int initialHeight = mainLayout.getHeight();

                setViewHeight(animationLayout, initialHeight);

                // Dims the background with black at alpha 138 of 255, about 54%.
                int backgroundColor = Color.argb(138, 0, 0, 0);
                rootView.setBackgroundColor(backgroundColor);

                // If the screen was already closed before the first layout, for example by the
                // home key, no listeners, popup or ad request are set up.
                if (isFinishing()) {
                    return;
                }

                closeIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChargingReportManager.getInstance().logEvent("ChargingReportView_Close_Clicked", false, "ChargingStatus", chargingStatus);
                        finish();
                        overridePendingTransition(0, 0);
                    }
                });

                final View popupContentView = getLayoutInflater().inflate(R.layout.charging_report_disable_popup_view, (ViewGroup) rootView, false);

                final TextView turnOffText = (TextView) DeviceUtils.findViewOf(popupContentView, R.id.tv_turn_off);
                turnOffText.setText(getString(R.string.acb_charging_report_disable_charging));
                // Measuring with 0 (unspecified) specs gives turnOffText a measured width before
                // the popup is ever shown; the config icon click uses it to place the popup.
                turnOffText.measure(0, 0);

                // Popup holding the turn-off action; a click on the popup itself just dismisses
                // it.
                final TipPopup tipPopup = new TipPopup(ChargingReportPlugActivity.this);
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

                        ChargingReportManager.getInstance().logEvent("ChargingReportView_Settings_Dismiss_Clicked", false, "ChargingStatus", chargingStatus);

                        tipPopup.dismiss();

                        // With the alert enabled, the user must confirm in the dialog. Otherwise
                        // the report is disabled, a toast is shown and the activity finishes at
                        // once.
                        if (ChargingReportManager.getInstance().isAlertEnabled()) {
                            showCloseDialog();
                        } else {
                            ChargingModule.setChargingReportEnabled(false);
                            DeviceUtils.showToast(ChargingReportManager.getInstance().getAlertText(), Toast.LENGTH_SHORT);

                            ChargingReportPlugActivity.this.finish();
                            ChargingReportPlugActivity.this.overridePendingTransition(0, 0);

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
                            // In left-to-right layouts the popup shifts left so its right end sits
                            // near the icon's right edge less padding. An icon 120 px wide with 20
                            // px right padding and a 300 px text gives 120 - 300 - 20 = -200.
                            xOffset = configIconWidth - configTextWidth - configIcon.getPaddingRight();
                        }

                        // The negative y offset pulls the popup up over the icon by four fifths of
                        // the icon's height, so a 120 px icon gives -96.
                        tipPopup.showAsDropDown(configIcon, xOffset, -configIcon.getHeight() * 4 / 5);

                        ChargingReportManager.getInstance().logEvent("ChargingReportView_Settings_Clicked", false, "ChargingStatus", chargingStatus);
                    }
                });

                prepareAnimation();
                // Starts the growth at once if an ad was already added by this point.
                if (shouldAnimate) {
                    animator.start();
                }

                // Ad loading waits until here so that animator exists when onSuccess calls start.
                loadNativeAd();
            }
        });

        homeKeyReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                    String reason = intent.getStringExtra("reason");
                    // TextUtils.equals accepts a null reason, which simply does not match.
                    if (TextUtils.equals("homekey", reason)) {
                        ChargingReportPlugActivity.this.finish();
                        ChargingReportPlugActivity.this.overridePendingTransition(0, 0);
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

        registerReceiver(homeKeyReceiver, filter);

        // Logged once per creation, before layout completes.
        ChargingReportManager.getInstance().logEvent("ChargingReportView_Show", false, "ChargingStatus", chargingStatus);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate.
        unregisterReceiver(homeKeyReceiver);

        if (adLoader != null) {
            adLoader.cancel();
        }

        // Each delivered ad is released, not only the displayed one, and the list is then emptied.
        for (AdItem ad : adList) {
            ad.release();
        }
        adList.clear();

        // shouldAnimate is true only if an ad was inflated, so this reports whether the screen
        // showed an ad.
        ChargingReportManager.getInstance().recordAdShown(ChargingReportManager.getInstance().getConfigName(), shouldAnimate);
    }
}

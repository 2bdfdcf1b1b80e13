/*
 * Runs the full-screen charging screen shown over the lock screen, with the clock, battery
 * percentage, three charging-stage icons, a random tip and an express ad. onCreate sets window
 * flags, builds the views and registers the time-tick, power, screen-on and call-state hooks plus
 * a BatteryMonitor listener; these feed updateTime, setChargingState and updateBatteryIcons. The
 * ad view is created once, attached in onStart only while the screen is on, detached in onStop,
 * and switched in onResume, or on the next SCREEN_ON broadcast when the screen is off. onDestroy
 * undoes the registrations, releases the ad and dialog and logs how long the ad was seen. The user
 * leaves by back, by swiping, by an incoming or active call, or by turning the feature off from
 * the menu dialog.
 */
package com.bravoria.chargingad;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravoria.chargingad.tipview.ToolTipRelativeLayout;
import com.bravoria.chargingad.tipview.TipView;
import com.bravoria.chargingad.util.KeyguardUtils;
import com.bravoria.chargingad.view.ChargingBubbleView;
import com.bravoria.chargingad.view.ChargingQuantityView;
import com.bravoria.chargingad.view.SlidingFinishRelativeLayout;
import com.bravoria.chargingad.view.WallpaperBlurCache;
import com.tormerio.app.analytics.EventLogger;
import com.tormerio.app.framework.ActivityTracker;
import com.tormerio.app.framework.HSApplication;
import com.tormerio.commons.utils.Logger;
import com.tormerio.libcharging.BatteryMonitor;
import com.tormerio.chargingreport.utils.DismissKeyguardActivity;
import com.tormerio.libcharging.ChargingModule;

import net.vallara.common.config.ConfigStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.vallara.ads.base.AdItem;
import net.vallara.ads.expressads.AcbExpressAdLoader;
import net.vallara.ads.expressads.AcbExpressAdView;

/**
 * Work runs on the main thread, except the wallpaper blur in initViews, whose bitmap is posted
 * back through handler.
 */
public class AcbChargingScreenActivity extends AppCompatActivity {

    private static final String TAG = "CHARGING_SCREEN_ACTIVITY";

    private TextView chargeLeftView;
    private TextView timeView;
    private TextView dateView;
    private ImageView backgroundView;
    private ChargingQuantityView batteryPercentView;
    private TextView speedTipDotLeft;
    private TextView continuousTipDotRight;
    private TextView tipView;
    private ImageView speedIcon;
    private ImageView continuousIcon;
    private ImageView trickleIcon;
    private ToolTipRelativeLayout tipContainer;
    private TipView tipFirst;
    private TipView tipSecond;
    private TipView tipThird;
    private ImageView menuButton;
    private PopupWindow menuPopup;
    private SlidingFinishRelativeLayout slidingLayout;
    /**
     * Holds the one running blink; startBlink cancels it before starting another, so only one icon
     * pulses at a time.
     */
    private ObjectAnimator blinkAnimator;
    private ChargingBubbleView bubbleView;
    private LinearLayout adContainer;
    private AcbExpressAdView adView;

    /**
     * Read in initViews and used by updateBatteryIcons to tint the icons, so initViews must run
     * before any icon update.
     */
    private int negativeTipColor;
    private int positiveTipColor;

    /**
     * Starts false, so the setChargingState(true) call at the end of onCreate counts as a change
     * and paints the icons.
     */
    private boolean charging;
    /**
     * The one dialog shown through showDialog; dismissDialog closes it and clears the field.
     */
    private Dialog dialog;

    /**
     * Each item is released, and the list cleared and set to null, in onDestroy.
     */
    private List<AdItem> ads = new ArrayList<>();
    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper and its posts run on the UI thread.
     */
    private Handler handler = new Handler();
    private long screenOnTime;
    /**
     * Set when onStart attaches the ad while the screen is on; it stays 0 until then, and onStop
     * logs no duration while it is 0.
     */
    private long screenShowTime;
    /**
     * Set by the ad view's listener once an ad is shown, and reported in onDestroy.
     */
    private boolean adViewed = false;
    /**
     * Set by onNewIntent so the next onResume returns early once, skipping the replay, tip
     * clearing and ad switch.
     */
    private boolean fromNewIntent = false;
    /**
     * True when onResume found the screen off; screenOnReceiver then switches the ad on the next
     * SCREEN_ON, and switchAd clears it.
     */
    private boolean pendingAdSwitch;
    /**
     * Lets onStart start BatteryMonitor only on this instance's first start.
     */
    private boolean firstStart = true;

    /**
     * Builds only the non-zero parts: 135 gives "2h 15m", 120 gives "2h " with a trailing space,
     * 45 gives "45m", and 0 or a negative value gives "".
     */
    private String formatMinutes(int chargingLeftMinutes) {
        String leftTime = "";

        if (chargingLeftMinutes / 60 > 0) {
            leftTime += (String.valueOf(chargingLeftMinutes / 60) + "h ");
        }
        if (chargingLeftMinutes % 60 > 0) {
            leftTime += (String.valueOf(chargingLeftMinutes % 60) + "m");
        }

        return leftTime;
    }

    /**
     * The popup is built on the first tap and reused afterwards; it is shown only if it is not
     * already showing.
     */
    private void showMenuPopup(final Context context, View anchor){
        if (menuPopup == null){
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View menuPopupView = layoutInflater.inflate(R.layout.acb_chargingad_charging_screen_popup_window, null);
            TextView closeBoost = (TextView) menuPopupView.findViewById(R.id.txt_close_charging_boost);
            closeBoost.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored while KeyguardUtils.isRapidRepeat() returns true; otherwise
                    // the popup closes before the close dialog opens, so the two never overlap.
                    if (!KeyguardUtils.isRapidRepeat()) {
                        if (menuPopup != null) {
                            menuPopup.dismiss();
                        }
                        showCloseDialog();
                    }
                }
            });

            menuPopup = new PopupWindow(menuPopupView);
            menuPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            menuPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // Focusable and outside-touchable with a non-null background, so a tap outside the
            // popup or the back key dismisses it.
            menuPopup.setFocusable(true);
            menuPopup.setOutsideTouchable(true);
            menuPopup.setBackgroundDrawable(new BitmapDrawable());
            menuPopup.update();
        }

        if (!menuPopup.isShowing()) {
            // The unary minus binds before the shift, so the y offset is -(gap + anchor height)
            // halved: with a 40px gap and a 60px anchor, -(100) >> 1 gives -50, lifting the popup
            // by half that sum.
            menuPopup.showAsDropDown(anchor, -getResources().getDimensionPixelSize(R.dimen.charging_popmenu_margin_right), -(getResources().getDimensionPixelOffset(R.dimen.charging_screen_menu_to_top_height) + anchor.getHeight()) >> 1);
        }
    }

    private void startBlink(final View animView) {
        // Only pulses while charging; setChargingState cancels the animator when power is lost.
        if (!charging) {
            // 未充电，不进行闪烁
            return;
        }

        if (blinkAnimator != null) {
            blinkAnimator.cancel();
        }

        // Alpha runs 0.1 to 1 to 0.1 over 2080 ms and repeats in reverse without end until
        // cancelled.
        blinkAnimator = ObjectAnimator.ofFloat(animView, "alpha", 0.1f, 1f, 0.1f);
        blinkAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        blinkAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        blinkAnimator.setDuration(2080);
        blinkAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        blinkAnimator.start();
    }

    private void setChargingState(boolean charging) {
        // Acts only on a real change, so the power broadcasts and the BatteryMonitor state
        // callback can both report the same plug event without repainting twice.
        if (this.charging != charging) {
            this.charging = charging;

            // Turning charging on repaints the icons and starts the blink for the current level
            // band.
            if (charging) {
                bubbleView.setPopupBubbleFlag(true);
                updateBatteryIcons();
                return;
            }

            // On unplug the blink stops and every stage already reached is shown at full alpha: at
            // 90% the speed and continuous icons, at 100% all three.
            if (blinkAnimator != null) {
                blinkAnimator.cancel();
            }
            bubbleView.setPopupBubbleFlag(false);

            int batteryPercentLevel = BatteryMonitor.getInstance().getLevel();

            /**
             * 这里对应于 updateBatteryIcons 中逻辑改变，需要修改
             */
            speedIcon.setAlpha(1f);
            if (batteryPercentLevel > 80) {
                continuousIcon.setAlpha(1f);
            }
            if (batteryPercentLevel >= 100) {
                trickleIcon.setAlpha(1f);
            }
        }
    }

    /**
     * Returns false, showing nothing, once the activity is finishing; otherwise any earlier dialog
     * is dismissed so only one is held.
     */
    private boolean showDialog(Dialog dialogToShow) {
        if (isFinishing()) {
            return false;
        }

        dismissDialog();

        dialog = dialogToShow;
        dialog.show();
        return true;
    }

    /**
     * Read from ConfigStore under chargingAd/EnhanceAdPreload, default false; decides whether
     * onDestroy preloads an ad for the next screen.
     */
    private boolean isEnhancedPreloadEnabled() {
        return ConfigStore.getBoolean(false, "chargingAd", "EnhanceAdPreload");
    }

    /**
     * Placement from ConfigStore under chargingAd/PlacementName, default empty; the same name is
     * used to create, preload and log the ad.
     */
    private String getPlacementName() {
        return ConfigStore.getStringWithDefault("", "chargingAd", "PlacementName");
    }

    /**
     * Does nothing while the ad view does not exist, and then pendingAdSwitch stays as it was.
     */
    private void switchAd() {
        if (adView != null) {
            adView.switchAd();
            Logger.debug(TAG, "Charging Screen switch ad!");
            pendingAdSwitch = false;
        }
    }

    /**
     * Must run after setContentView, since every findViewById here reads the inflated layout.
     */
    private void initViews() {
        /** App Name */
        final TextView appName = (TextView) findViewById(R.id.app_name_text_view);
        if (appName != null) {
            appName.setText(ChargingAdManager.getInstance().getAppName());
        }

        /** Battery Level */
        backgroundView = (ImageView) findViewById(R.id.charging_screen_bg);

        int color1 = ContextCompat.getColor(AcbChargingScreenActivity.this, R.color.charging_screen_black_quantity_up);
        int color2 = ContextCompat.getColor(AcbChargingScreenActivity.this, R.color.charging_screen_black_quantity_bottom);
        negativeTipColor = ContextCompat.getColor(AcbChargingScreenActivity.this, R.color.charging_screen_black_state_tip_negative);
        positiveTipColor = ContextCompat.getColor(AcbChargingScreenActivity.this, R.color.charging_screen_black_state_tip_positive);
        int popColor = ContextCompat.getColor(AcbChargingScreenActivity.this, R.color.charging_screen_black_bubble);

        backgroundView.setBackgroundColor(ContextCompat.getColor(AcbChargingScreenActivity.this, R.color.charging_screen_black_background));
        View maskView = findViewById(R.id.charging_screen_bg_mask);
        // The mask at 0.9 alpha sits over the background, darkening the blurred wallpaper once it
        // arrives.
        maskView.setVisibility(View.VISIBLE);
        maskView.setAlpha(0.9f);

        // The blurred wallpaper is fetched off the main thread; the image is set only if the cache
        // returns a bitmap, otherwise the plain background color stays.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = WallpaperBlurCache.getInstance().getBlurredWallpaper();
                if (bitmap != null) {
                    AcbChargingScreenActivity.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            backgroundView.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        }).start();

        menuButton = (ImageView) findViewById(R.id.charging_screen_menu);
        slidingLayout = (SlidingFinishRelativeLayout) findViewById(R.id.slidingFinishLayout);
        timeView = (TextView) findViewById(R.id.charging_screen_time);
        dateView = (TextView) findViewById(R.id.charging_screen_date);
        batteryPercentView = (ChargingQuantityView) findViewById(R.id.charging_screen_battery_level_percent);
        // Passes the top and bottom fill colors of the battery view.
        batteryPercentView.setColors(color1, color2);
        batteryPercentView.setColors(color1, color2);

        /** Charging State Tips */
        chargeLeftView = (TextView) findViewById(R.id.charging_screen_full_charge_left_describe);
        speedIcon = (ImageView) findViewById(R.id.charging_screen_speed_charge_state_icon);
        continuousIcon = (ImageView) findViewById(R.id.charging_screen_continuous_charge_state_icon);
        trickleIcon = (ImageView) findViewById(R.id.charging_screen_trickle_charge_state_icon);
        speedTipDotLeft = (TextView) findViewById(R.id.charging_screen_speed_charge_state_tip_dot_left);
        continuousTipDotRight = (TextView) findViewById(R.id.charging_screen_continuous_charge_state_tip_dot_right);

        /** Charging Tips View */
        tipView = (TextView) findViewById(R.id.charging_screen_tip);
        tipContainer = (ToolTipRelativeLayout) findViewById(R.id.charging_screen_show_tip_container);

        /** Advertisement Container */
        adContainer = (LinearLayout) findViewById(R.id.charging_screen_advertisement_container);

        /** Bubble Animation View */
        bubbleView = (ChargingBubbleView) findViewById(R.id.charging_screen_bubble_view);
        // The bubble color comes from the same resource set as the other screen colors.
        bubbleView.setPopupBubbleColor(popColor);
    }

    private void updateTime() {
        // Reads the system 12/24-hour setting; only the exact value "24" selects HH, so an unset
        // (null) setting falls back to 12-hour hh.
        String is24HourSystem = Settings.System.getString(getContentResolver(), Settings.System.TIME_12_24);
        String dateFormat;
        String min;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat();

        if ("24".equals(is24HourSystem)) {
            simpleDateFormat.applyPattern("HH");
            dateFormat = simpleDateFormat.format(new Date());
        } else {
            simpleDateFormat.applyPattern("hh");
            dateFormat = simpleDateFormat.format(new Date());
        }

        simpleDateFormat.applyPattern("mm");
        min = simpleDateFormat.format(new Date());

        String today = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        // Weekday and month use English short names whatever the device locale, for example "Mon"
        // and "Jan".
        String dayOfWeek = Calendar.getInstance().getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH);
        String month = Calendar.getInstance().getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH);

        // Hours and minutes go into separate format arguments of the string resource rather than
        // into one pattern.
        timeView.setText(getString(R.string.acb_chargingad_charging_screen_time, dateFormat, min));
        dateView.setText(getString(R.string.acb_chargingad_charging_screen_date, dayOfWeek, month, today));
    }

    /**
     * 电池状态：
     * 0-80%
     * 80-100%
     * 100%
     */
    private void updateBatteryIcons() {
        // Bands: below 80, 80 to 99, and 100 or more; 79 lights only the speed stage, 85 the speed
        // and continuous stages, 100 all three.
        final int batteryPercentLevel = BatteryMonitor.getInstance().getLevel();

        if (batteryPercentLevel < 80) {
            Drawable speedDrawable = VectorDrawableCompat.create(getResources(), R.drawable.acb_chargingad_charging_screen_lightning, null);
            if (speedDrawable != null) {
                // SRC_ATOP repaints the drawable's opaque pixels in the tint color, so the icon
                // shape stays and only its color changes.
                speedDrawable.setColorFilter(positiveTipColor, PorterDuff.Mode.SRC_ATOP);
                speedIcon.setImageDrawable(speedDrawable);
            }

            Drawable continuousDrawable = VectorDrawableCompat.create(getResources(), R.drawable.acb_chargingad_charging_screen_arrow, null);
            if (continuousDrawable != null) {
                continuousDrawable.setColorFilter(negativeTipColor, PorterDuff.Mode.SRC_ATOP);
                continuousIcon.setImageDrawable(continuousDrawable);
            }

            Drawable trickleDrawable = VectorDrawableCompat.create(getResources(), R.drawable.acb_chargingad_charging_screen_shield, null);
            if (trickleDrawable != null) {
                trickleDrawable.setColorFilter(negativeTipColor, PorterDuff.Mode.SRC_ATOP);
                trickleIcon.setImageDrawable(trickleDrawable);
            }

            // In the lowest band both dots are white at 0.2 alpha, so neither link between stages
            // looks reached.
            speedTipDotLeft.setTextColor(0xffffffff);
            speedTipDotLeft.setAlpha(0.2f);
            continuousTipDotRight.setTextColor(0xffffffff);
            continuousTipDotRight.setAlpha(0.2f);

            speedIcon.setAlpha(0.7f);
            continuousIcon.setAlpha(0.2f);
            trickleIcon.setAlpha(0.2f);

            // The icon of the current stage blinks; startBlink does nothing when not charging.
            startBlink(speedIcon);
        } else if (batteryPercentLevel < 100) {
            Drawable speedDrawable = VectorDrawableCompat.create(getResources(), R.drawable.acb_chargingad_charging_screen_lightning, null);
            if (speedDrawable != null) {
                speedDrawable.setColorFilter(positiveTipColor, PorterDuff.Mode.SRC_ATOP);
                speedIcon.setImageDrawable(speedDrawable);
            }

            Drawable continuousDrawable = VectorDrawableCompat.create(getResources(), R.drawable.acb_chargingad_charging_screen_arrow, null);
            if (continuousDrawable != null) {
                continuousDrawable.setColorFilter(positiveTipColor, PorterDuff.Mode.SRC_ATOP);
                continuousIcon.setImageDrawable(continuousDrawable);
            }

            Drawable trickleDrawable = VectorDrawableCompat.create(getResources(), R.drawable.acb_chargingad_charging_screen_shield, null);
            if (trickleDrawable != null) {
                trickleDrawable.setColorFilter(negativeTipColor, PorterDuff.Mode.SRC_ATOP);
                trickleIcon.setImageDrawable(trickleDrawable);
            }

            // OR-ing 0xff000000 forces the tint fully opaque, so only setAlpha decides how faint
            // the dot is.
            speedTipDotLeft.setTextColor(0xff000000 | positiveTipColor);
            speedTipDotLeft.setAlpha(0.7f);
            continuousTipDotRight.setTextColor(0xffffffff);
            continuousTipDotRight.setAlpha(0.2f);

            speedIcon.setAlpha(0.7f);
            continuousIcon.setAlpha(0.7f);
            trickleIcon.setAlpha(0.2f);

            // At 80 to 99 the continuous icon pulses while the speed stage stays lit.
            startBlink(continuousIcon);
        } else {
            Drawable speedDrawable = VectorDrawableCompat.create(getResources(), R.drawable.acb_chargingad_charging_screen_lightning, null);
            if (speedDrawable != null) {
                speedDrawable.setColorFilter(positiveTipColor, PorterDuff.Mode.SRC_ATOP);
                speedIcon.setImageDrawable(speedDrawable);
            }

            Drawable continuousDrawable = VectorDrawableCompat.create(getResources(), R.drawable.acb_chargingad_charging_screen_arrow, null);
            if (continuousDrawable != null) {
                continuousDrawable.setColorFilter(positiveTipColor, PorterDuff.Mode.SRC_ATOP);
                continuousIcon.setImageDrawable(continuousDrawable);
            }

            speedTipDotLeft.setTextColor(0xff000000 | positiveTipColor);
            speedTipDotLeft.setAlpha(0.7f);
            continuousTipDotRight.setTextColor(0xff000000 | positiveTipColor);
            continuousTipDotRight.setAlpha(0.7f);

            Drawable trickleDrawable = VectorDrawableCompat.create(getResources(), R.drawable.acb_chargingad_charging_screen_shield, null);
            if (trickleDrawable != null) {
                trickleDrawable.setColorFilter(positiveTipColor, PorterDuff.Mode.SRC_ATOP);
                trickleIcon.setImageDrawable(trickleDrawable);
            }

            speedIcon.setAlpha(0.7f);
            continuousIcon.setAlpha(0.7f);
            trickleIcon.setAlpha(0.7f);

            // At 100% every icon and dot is lit and the trickle icon pulses.
            startBlink(trickleIcon);
        }
    }

    /**
     * 随机显示一条充电提示
     */
    private void updateTip() {
        // Chooses evenly between two tip strings on each call; it runs in onCreate and in each
        // onStart with the screen on.
        String[] tips = {getString(R.string.acb_chargingad_charging_screen_charging_tip2),
                getString(R.string.acb_chargingad_charging_screen_charging_tip5)};
        int randomNumber = new Random().nextInt(tips.length);
        tipView.setText(tips[randomNumber]);
    }

    /**
     * Builds the disable prompt from the menu; the title and message get fixed dark colors through
     * spans covering the whole text.
     */
    private void showCloseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        CharSequence title = getString(R.string.acb_chargingad_charging_screen_close_dialog_title);
        SpannableString spannableTitle = new SpannableString(title);
        spannableTitle.setSpan(new ForegroundColorSpan(0xdf000000), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setTitle(spannableTitle);

        CharSequence content = getString(R.string.acb_chargingad_charging_screen_close_dialog_content);
        SpannableString spannableContent = new SpannableString(content);
        spannableContent.setSpan(new ForegroundColorSpan(0x8a000000), 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setMessage(spannableContent);

        // The positive button has an empty handler; the dialog's own dismiss on click is all it
        // does.
        builder.setPositiveButton(getString(R.string.acb_chargingad_charging_screen_close_dialog_positive_action), new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
            }
        });

        // The negative button turns the feature off: the ad manager and the charging module are
        // disabled, then the screen closes.
        builder.setNegativeButton(getString(R.string.acb_chargingad_charging_screen_close_dialog_negative_action), new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                // disable charging ad
                ChargingAdManager.getInstance().setEnabled(false);

                // disable charging library
                ChargingModule.setChargingModuleEnabled(false);

                finish();

                EventLogger.logEvent("AcbChargingAd_DisabledByCloseAlert");

                // The library stops only once its report is off too: the report reads the monitor.
                if (!ChargingModule.isChargingReportEnabled()) {
                    BatteryMonitor.getInstance().stop();
                }
            }
        });

        final AlertDialog alertDialog = builder.create();
        // Button colors are set in the show listener because AlertDialog.getButton gives no button
        // until the dialog has been shown.
        alertDialog.setOnShowListener(new android.content.DialogInterface.OnShowListener() {
            @Override
            public void onShow(android.content.DialogInterface dialog) {
                (alertDialog).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(HSApplication.getAppContext(), R.color.charging_screen_alert_negative_action));
                (alertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(HSApplication.getAppContext(), R.color.charging_screen_alert_positive_action));
            }
        });
        // Routed through showDialog so a finishing activity shows nothing and the dialog is
        // dismissed in onDestroy.
        showDialog(alertDialog);
    }

    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Dismisses and clears each tip still shown, unless the activity is finishing.
     */
    private Runnable dismissTipsRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) {
                if (tipFirst != null) {
                    tipFirst.dismiss();
                    tipFirst = null;
                }
                if (tipSecond != null) {
                    tipSecond.dismiss();
                    tipSecond = null;
                }
                if (tipThird != null) {
                    tipThird.dismiss();
                    tipThird = null;
                }
            }
        }
    };

    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Repaints the clock once a minute, when the system sends TIME_TICK.
            if (intent != null && !TextUtils.isEmpty(intent.getAction())
                    && intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
                updateTime();
            }
        }
    };

    /**
     * Maps plug and unplug broadcasts onto setChargingState; other actions are ignored.
     */
    private BroadcastReceiver powerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
                switch (intent.getAction()) {
                    case Intent.ACTION_POWER_CONNECTED:
                        setChargingState(true);
                        break;
                    case Intent.ACTION_POWER_DISCONNECTED:
                        setChargingState(false);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    private BatteryMonitor.BatteryListener chargingListener = new BatteryMonitor.BatteryListener() {
        @Override
        public void onChargingTimeChanged(int anInt) {
            Logger.debug(TAG, "onChargingRemainingTimeChanged() chargingRemainingMinutes" + anInt);
            // A full state shows the charged-full text; otherwise a positive value shows the
            // monitor's remaining minutes through formatMinutes, and zero or less leaves the text
            // as it was.
            if (BatteryMonitor.getInstance().getChargingState() == BatteryMonitor.ChargingState.STATE_CHARGING_FULL) {
                // 充满点
                chargeLeftView.setText(getString(R.string.acb_chargingad_charging_screen_charged_full));
            } else if (anInt > 0) {
                // 充电中
                chargeLeftView.setText(getString(R.string.acb_chargingad_charging_screen_charged_left_describe, formatMinutes(BatteryMonitor.getInstance().getRemainingMinutes())));
            }
        }

        @Override
        public void onLevelChanged(int batteryLevelBefore, int batteryLevelAfter) {
            Logger.debug(TAG, "onBatteryLevelChanged() preBatteryLevel=" + batteryLevelBefore + " curBatteryLevel=" + batteryLevelAfter);
            // Each level change updates the percentage and recomputes the icon band, so crossing
            // 80 or 100 moves the blink to the next icon.
            batteryPercentView.setTextValue(batteryLevelAfter);
            updateBatteryIcons();
        }

        @Override
        public void onTemperatureChanged(float previous, float current) {

        }

        @Override
        public void onStateChanged(BatteryMonitor.ChargingState stateBefore, BatteryMonitor.ChargingState stateAfter) {
            Logger.debug(TAG, "onChargingStateChanged()");
            // Plugged after discharging turns charging on; unplugged after any charging state
            // turns it off; other transitions change nothing.
            if (BatteryMonitor.getInstance().isPlugged()) {
                if (stateBefore == BatteryMonitor.ChargingState.STATE_DISCHARGING) {
                    setChargingState(true);
                }
            } else if (stateBefore != BatteryMonitor.ChargingState.STATE_DISCHARGING) {
                setChargingState(false);
            }
        }
    };

    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            Logger.debug(TAG, "onCallStateChanged(), state " + state + ", incomingNumber = " + incomingNumber);
            // A ringing or active call closes the screen so it does not cover the call UI; idle is
            // ignored.
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    if (!isFinishing()) {
                        Logger.debug(TAG, "onCallStateChanged(), finish activity");
                        finish();
                    }
                    break;
            }
        }
    };

    private BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Completes an ad switch that onResume deferred because the screen was off.
            if (pendingAdSwitch) {
                switchAd();
            }
        }
    };


    @Override
    public void onBackPressed() {
        Logger.debug(TAG, "onBackPressed()");
        finish();
        // Passing 0 and 0 closes the screen without an exit animation; the swipe handler does the
        // same.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs outside the try so the framework's own setup always happens.
        super.onCreate(savedInstanceState);

        // Any NullPointerException aborts the remaining setup silently, so later steps here may
        // not have run.
        try {
            Logger.debug(TAG, "onCreate()");

            // Whether keyguard is secured
            boolean isKeyguardSecured = false;

            // On older releases the keyguard counts as not secure, so the keyguard-dismiss flag is
            // always added there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                if (null == keyguardManager) {
                    isKeyguardSecured = false;
                } else {
                    isKeyguardSecured = keyguardManager.isKeyguardSecure();
                    Logger.log("isKeyguardSecure: " + keyguardManager.isKeyguardSecure() + " " + "isKeyguardLocked: " + keyguardManager.isKeyguardLocked());
                }
            }

            Window toppestWindow = this.getWindow();
            if (null != toppestWindow) {
                // Translucent status and navigation bars
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    toppestWindow.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    toppestWindow.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                }

                // Show this Activity over the keyguard
                toppestWindow.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

                // Dismiss the keyguard automatically
                if (!isKeyguardSecured) {
                    toppestWindow.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                }
            }

            // The layout must be set before initViews and before any listener below touches the
            // views.
            setContentView(R.layout.acb_chargingad_charging_screen_activity);
            initViews();

            if (menuButton != null) {
                menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMenuPopup(AcbChargingScreenActivity.this, menuButton);
                    }
                });
            }

            if (slidingLayout != null) {
                slidingLayout.setSlidingFinishListener(new SlidingFinishRelativeLayout.OnSlidingFinishListener() {
                    @Override
                    public void onSlidingFinish(int slideDirection) {
                        finish();
                        overridePendingTransition(0, 0);
                    }
                });
            }

            // TIME_TICK BROADCAST RECEIVER
            IntentFilter interFifterTime = new IntentFilter(Intent.ACTION_TIME_TICK);
            // TIME_TICK can only be received by a receiver registered at runtime; updateTime then
            // fills the clock at once rather than waiting up to a minute.
            registerReceiver(timeTickReceiver, interFifterTime);
            updateTime();

            // POWER CONNECTED AND POWER DISCONNECTED BROADCAST RECEIVER
            IntentFilter interFiterPower = new IntentFilter();
            interFiterPower.addAction(Intent.ACTION_POWER_CONNECTED);
            interFiterPower.addAction(Intent.ACTION_POWER_DISCONNECTED);
            registerReceiver(powerReceiver, interFiterPower);

            // If listening for call state throws SecurityException, it is only logged and the
            // screen runs without closing on calls.
            try {
                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                }
            } catch (SecurityException e) {
                if (Logger.isEnabled()) {
                    Logger.debug(TAG, e.toString());
                }
            }

            BatteryMonitor.getInstance().addListener(chargingListener);
            registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            // Needed so a deferred ad switch can happen when the screen turns on.
            registerReceiver(screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));

            Bundle bundle = getIntent().getExtras();
            // With no extras the screen shows 100% and an empty remaining time until the battery
            // listener reports.
            if (bundle == null) {
                if (batteryPercentView != null) {
                    batteryPercentView.setTextValue(100);
                }

                if (chargeLeftView != null) {
                    String leftTime = "";
                    chargeLeftView.setText(getString(R.string.acb_chargingad_charging_screen_charged_left_describe, leftTime));
                }
            } else {
                if (batteryPercentView != null) {
                    // A missing level extra defaults to 100; a missing minutes extra is 0, which
                    // formatMinutes turns into an empty string.
                    batteryPercentView.setTextValue(bundle.getInt("EXTRA_INT_BATTERY_LEVEL_PERCENT", 100));
                }

                if (chargeLeftView != null) {
                    if (bundle.getBoolean("EXTRA_BOOLEAN_IS_CHARGING_FULL")) {
                        chargeLeftView.setText(getString(R.string.acb_chargingad_charging_screen_charged_full));
                    } else {
                        String chargingLeftTime = formatMinutes(bundle.getInt("EXTRA_INT_CHARGING_LEFT_MINUTES"));
                        chargeLeftView.setText(getString(R.string.acb_chargingad_charging_screen_charged_left_describe, chargingLeftTime));
                    }
                }
            }

            updateTip();
            // The charging flag starts false, so this always paints the icons and starts a blink
            // for the current level.
            setChargingState(true);


            AppCompatImageView imageView = (AppCompatImageView) findViewById(R.id.icon_image_view);
            if (imageView != null) {
                // Without an app icon the view is hidden but keeps its space, since INVISIBLE
                // still takes part in layout.
                if (ChargingAdManager.getInstance().getAppIcon() != null) {
                    imageView.setImageDrawable(ChargingAdManager.getInstance().getAppIcon());
                } else {
                    imageView.setVisibility(View.INVISIBLE);
                }
            }
            String placementName = getPlacementName();
            // Created once here; onStart attaches it, onStop detaches it, onDestroy destroys it.
            adView = new AcbExpressAdView(this, placementName);
            adView.setExpressAdViewListener(new AcbExpressAdView.AcbExpressAdViewListener() {
                @Override
                public void onAdShown(AcbExpressAdView view) {
                    adViewed = true;
                }
            });


            // Preloads one ad for the placement when the ad manager asks for it.
            if (ChargingAdManager.getInstance().shouldPreload()) {
                AcbExpressAdLoader.preload(this, 1, placementName);
            }

            // Auto-switch is off, so a new ad appears only through switchAd, from onResume or
            // after the screen turns on.
            adView.setAutoSwitchAd(false);

            // The broadcast is limited to this app's own package.
            sendBroadcast(new Intent("ACTION_CHARGING_SCREEN_ON_CREATE").setPackage(HSApplication.getAppContext().getPackageName()));
        } catch (NullPointerException ignored) {
        }
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy()");

        // Logs whether any ad was shown during this screen's life.
        EventLogger.logEvent("AcbAdNative_Viewed_In_App", getPlacementName(), String.valueOf(adViewed));

        // Removed first so level and state callbacks stop before views and ads are torn down.
        BatteryMonitor.getInstance().removeListener(chargingListener);

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        Logger.debug(TAG, "onDestroy(), release ads");
        // Releases every held ad item; the list is set to null afterwards.
        for (AdItem ad : ads) {
            ad.release();
        }
        ads.clear();
        ads = null;

        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, which can happen when onCreate stopped early; the screen-on receiver is in
        // its own try so its failure leaves the next two unregistered as usual.
        try {
            unregisterReceiver(screenOnReceiver);
        } catch (Exception ignored) {
        }

        try {
            unregisterReceiver(timeTickReceiver);
            unregisterReceiver(powerReceiver);
        } catch (Exception ignored) {
        }

        if (menuPopup != null) {
            menuPopup.dismiss();
        }

        dismissDialog();

        // Drops the WallpaperManager's cached wallpaper bitmap held by this process.
        WallpaperManager.getInstance(AcbChargingScreenActivity.this).forgetLoadedWallpaper();

        if (adContainer != null) {
            adContainer.removeAllViews();
            adContainer = null;
        }
        // With EnhanceAdPreload on, one ad is preloaded against the application context, since
        // this activity is going away.
        if (adView != null) {
            adView.destroy();
            if (isEnhancedPreloadEnabled()) {
                AcbExpressAdLoader.preload(HSApplication.getAppContext(), 1, getPlacementName());
            }
            adView = null;
        }

        DismissKeyguardActivity.startIfKeyguardLocked(this);

        sendBroadcast(new Intent("ACTION_CHARGING_SCREEN_ON_DESTROY").setPackage(HSApplication.getAppContext().getPackageName()));

        // super.onDestroy runs last, after every listener and receiver above has been released.
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume checks this flag to skip its work once.
        fromNewIntent = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A resume caused by a new intent returns after clearing the flag and changes nothing
        // else.
        if (fromNewIntent) {
            fromNewIntent = false;
            return;
        }

        // Replays the battery view's animation on each normal resume.
        batteryPercentView.replay();

        if (tipFirst != null) {
            tipFirst.dismiss();
            tipFirst = null;
        }
        if (tipSecond != null) {
            tipSecond.dismiss();
            tipSecond = null;
        }
        if (tipThird != null) {
            tipThird.dismiss();
            tipThird = null;
        }

        // While the ad manager reports the screen off, the switch waits for SCREEN_ON and an ad
        // may be preloaded for it.
        if (!ChargingAdManager.getInstance().screenOff) {
            switchAd();
        } else {
            pendingAdSwitch = true;
            if (ChargingAdManager.getInstance().shouldPreload()) {
                AcbExpressAdLoader.preload(this, 1, getPlacementName());
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with the endSession call in onStop.
        EventLogger.startSession();

        Logger.debug(TAG, "onStart()");

        // Battery monitoring starts only once per instance; later starts reuse the running
        // monitor.
        if (firstStart) {
            BatteryMonitor.getInstance().start();
            firstStart = false;
        }

        // The bubble animation runs only between onStart and onStop.
        if (bubbleView != null) {
            bubbleView.start();
        }

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The tip, ad and show time are set up only when the screen is on; otherwise
        // screenShowTime stays as before.
        if (pm.isScreenOn()) {
            updateTip();

            screenOnTime = System.currentTimeMillis();
            if (BatteryMonitor.getInstance().getLevel() == 100) {
            }

            // The ad view is attached to fill the container; onStop removes it again, so each
            // visible period attaches it once.
            adContainer.addView(adView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            screenShowTime = System.currentTimeMillis();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        Logger.debug(TAG, "onStop()");

        if (bubbleView != null) {
            bubbleView.stop();
        }

        // Detaches the ad every time the screen stops being visible.
        adContainer.removeAllViews();

        // Rounds to the nearest second: 13,700 ms gives (13,700 + 500) / 1000 = 14.
        long screenShowDuration = (System.currentTimeMillis() - screenShowTime + 500) / 1000;
        if (screenShowDuration != 0 && screenShowTime != 0) {
            // Durations under 20 s go into 4-second buckets, so 14 s gives 14 / 4 * 4 = 12 and
            // logs "12-16s"; 20 s or more logs "20s-".
            EventLogger.logEvent("AcbChargingAd_ActivityShow", "duration", screenShowDuration < 20 ? String.format(Locale.ENGLISH, "%d-%ds", (int) (screenShowDuration / 4) * 4, (int) (screenShowDuration / 4) * 4 + 4) : "20s-");
        }

        // The analytics session ends only when no other activity of the app is still visible.
        if (!ActivityTracker.hasVisibleActivity()) {
            EventLogger.endSession();
        }
    }
}

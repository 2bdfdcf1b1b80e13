/*
 * Shows a post-call alert inside the idle-alert screen. It uses a missed-call form when callType
 * is 2 and a call-ended form for any other value, and both forms inflate the same layout. The
 * constructor copies the call data, inflates the form, wires the close, call-back and send-message
 * buttons and a home-key watcher, then reports the view as shown. An ad is built in onShown only
 * when ads are enabled and the screen is not off; screenOff is kept current by a receiver that is
 * registered on attach and unregistered on detach. Every dismiss path releases the watcher and the
 * ad before reporting the reason. The nested stats listener turns these events into analytics logs
 * and daily counts, and DefaultAlertPolicy answers its questions from remote config flags.
 */
package com.bravoria.call.views;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravoria.call.HomeKeyWatcher;
import com.bravoria.call.R;
import com.bravoria.call.activity.CallIdleAlertActivity;
import com.bravoria.call.config.CallConfig;
import com.bravoria.call.config.CallManager;
import com.bravoria.call.telephony.CallUtils;
import com.bravoria.util.DisplayUtils;
import com.tormerio.app.framework.HSApplication;
import com.tormerio.commons.utils.Preferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressLint("ViewConstructor")
public class CallFinishedView extends CallIdleAlertView {
    /**
     * Created lazily by loadAd and destroyed and nulled by releaseAd, so at most one ad view
     * exists per alert.
     */
    net.vallara.ads.expressads.AcbExpressAdView expressAdView;
    private View callContainer;
    private int callType;
    /**
     * contactName falls back to phoneNumber when empty, and hintText is shown in hint3 only when
     * it is non-empty.
     */
    private String phoneNumber, contactName, hintText;
    private int durationSeconds, missedCount;
    private Context context;
    private FrameLayout adContainer;
    /**
     * Keeps the ad-shown report to one per view and is also passed to onVisibilityChanged when the
     * view detaches.
     */
    private boolean adShown;

    /**
     * Static, so every constructor overwrites it, and loadAd uses the placement of the most
     * recently constructed view.
     */
    private static String placementName;
    private HomeKeyWatcher homeKeyWatcher;

    /**
     * The CallConfig from the CallManager singleton; its getCallViewStyle() supplies settings and
     * its getCallViewSize() receives the view's events.
     */
    private final CallConfig callManager;

    private Typeface typeface;

    public CallFinishedView(Context context, CallIdleAlertActivity.CallAlertData alertData) {
        super(context);

        this.context = context;
        this.callType = alertData.callType;
        this.phoneNumber = alertData.phoneNumber;
        this.contactName = alertData.contactName;
        this.durationSeconds = alertData.lastCallDuration;
        this.hintText = alertData.durationText;
        this.missedCount = alertData.missedCallCount;

        callManager = CallManager.getInstance().getConfig();

        placementName = callManager.getCallViewStyle().getPlacement();

        // The font is loaded from assets on each construction and applied to the main text line of
        // both forms.
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/DINCond-Bold.otf");

        // After this, contactName can be empty only when phoneNumber is empty too.
        if (TextUtils.isEmpty(contactName)) {
            contactName = phoneNumber;
        }

        // Both branches inflate the layout and assign adContainer, so the findViewById calls below
        // must come after this choice.
        if (callType == 2) {
            showMissedCall(phoneNumber, alertData.durationMillis);
        } else {
            showCallEnded(phoneNumber, alertData.durationMillis);
        }

        // Inflated by the branch above and later used by onTouchEvent to tell inside touches from
        // outside ones.
        callContainer = findViewById(R.id.alert_call_container);

        ImageView closeBtn = (ImageView) findViewById(R.id.alert_close_btn);
        closeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss(DismissReason.CLOSE);
            }
        });

        ImageView appNameIcon = findViewById(R.id.customize_app_name);
        int appIconRes = callManager.getCallViewStyle().getAppIconRes();
        // A resource id of 0 means no icon is configured, so the icon view is hidden instead.
        if(appIconRes != 0){
            appNameIcon.setImageResource(appIconRes);
        }else{
            appNameIcon.setVisibility(GONE);
        }


        // Built on the application context and released both in dismiss and in
        // onDetachedFromWindow.
        homeKeyWatcher = new HomeKeyWatcher(this.context.getApplicationContext());
        homeKeyWatcher.setListener(new HomeKeyWatcher.HomeKeyListener() {

            @Override
            public void onHomeKeyPressed() {
                dismiss(DismissReason.HOME);
            }

            @Override
            public void onRecentAppsPressed() {
                dismiss(DismissReason.RECENTS);
            }
        });
        homeKeyWatcher.register();

        // Reports the shown event with the keyguard lock state as the second argument.
        callManager.getCallViewSize().onShown(callType, DisplayUtils.isKeyguardLocked(HSApplication.getAppContext(),false));

    }

    /**
     * Needs adContainer to have been set by showMissedCall or showCallEnded, because the new ad
     * view is added to it.
     */
    private void loadAd(Context context) {
        if (expressAdView == null) {
            expressAdView = new net.vallara.ads.expressads.AcbExpressAdView(context, placementName);
            // Maps the ids in the big ad card layout to the ad's call-to-action, corner, title,
            // subtitle, icon and cover image.
            net.vallara.ads.base.ContainerView.CustomLayout adCustomLayout = new net.vallara.ads.base.ContainerView.CustomLayout(R.layout.acb_phone_alert_ad_card_big);
            adCustomLayout.setActionId(R.id.ad_call_to_action);
            adCustomLayout.setCornerId(R.id.ad_conner);
            adCustomLayout.setTitleId(R.id.ad_title);
            adCustomLayout.setSubtitleId(R.id.ad_subtitle);
            adCustomLayout.setIconId(R.id.ad_icon);
            adCustomLayout.setPrimaryId(R.id.ad_cover_img);
            expressAdView.setCustomLayout(adCustomLayout);
            // The ad view switches to a new ad at the placement's interval.
            expressAdView.setAutoSwitchAd(true);
            expressAdView.setExpressAdViewListener(new net.vallara.ads.expressads.AcbExpressAdView.AcbExpressAdViewListener() {
                @Override
                public void onAdClicked(net.vallara.ads.expressads.AcbExpressAdView expressAdView) {
                    // The click is reported before the alert is dismissed, because dismiss
                    // releases the ad view that raised this callback.
                    callManager.getCallViewSize().onAdClicked(callType);
                    dismiss(DismissReason.CLICK_AD);
                }

                @Override
                public void onAdShown(net.vallara.ads.expressads.AcbExpressAdView expressAdView) {
                    // Each ad display calls back here, but onAdShown is reported at most once for
                    // the lifetime of this view. The container stays hidden until an ad shows.
                    adContainer.setVisibility(VISIBLE);
                    if (!adShown) {
                        callManager.getCallViewSize().onAdShown(callType);
                        adShown = true;
                    }
                }
            });
            // Added to the hidden container at once: the view loads its first ad when attached.
            expressAdView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            // Fills the container, which stays hidden until onAdShown makes it visible.
            adContainer.addView(expressAdView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Builds the missed-call form: a red main line with the name and missed count, a "missed
     * calls" label, the current time, and call-back and message buttons.
     */
    private void showMissedCall(final String phoneNumber, long durationMillis) {

        LayoutInflater.from(context).inflate(R.layout.acb_phone_alert_end_call_n, this);
        TextView hint0 = (TextView) findViewById(R.id.alert_main_text);
        hint0.setTextColor(getContext().getResources().getColor(R.color.acb_phone_alert_miss_call_red));

        TextView hint1 = (TextView) findViewById(R.id.alert_call_hint1);
        TextView hint2 = (TextView) findViewById(R.id.alert_call_hint2);

        FrameLayout callBackButton = (FrameLayout) findViewById(R.id.alert_callback_btn);

        ImageView actionCallImage = findViewById(R.id.acb_action_call_image);
        actionCallImage.setImageResource(R.drawable.acb_alert_miss_call_image);

        callBackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dials the number directly with a tel: URI. NEW_TASK lets the call start from a
                // context that is not an Activity.
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + phoneNumber));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                DisplayUtils.startActivitySafely(context, intent);

                // Action id 10 marks a call-back; the stats listener logs it as CallBack_Clicked.
                callManager.getCallViewSize().onActionClicked(10,callType);
                dismiss(DismissReason.CALL_BACK);
            }
        });
        // Stored for loadAd and releaseAd; this must run before onShown can load an ad.
        adContainer = (FrameLayout) findViewById(R.id.alert_ad_container);
        if (!TextUtils.isEmpty(contactName)) {
            // With contactName "Ann" and missedCount 3, the text is "Ann(3)". Spans cover 0–3 for
            // "Ann" and 4–5 for "3", so the parentheses keep the default font.
            String text = missedCount > 1 ? contactName + "(" + missedCount + ")" : contactName;
            CustomTypefaceSpan span = new CustomTypefaceSpan("",typeface);
            SpannableStringBuilder ssb = new SpannableStringBuilder(text);
            ssb.setSpan(span,0,contactName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if(missedCount > 1){
                ssb.setSpan(new CustomTypefaceSpan("",typeface),contactName.length() + 1 ,contactName.length() + 1 + String.valueOf(missedCount).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            hint0.setText(ssb);
        }
        hint1.setText(context.getString(R.string.acb_alert_call_missed_calls));
        hint1.setTextColor(getContext().getResources().getColor(R.color.acb_phone_call_missed_call_text_color));
        // Shows the time the alert is built, not when the call happened, for example "9:05 PM",
        // using the default locale.
        hint2.setText(new SimpleDateFormat("h:mm aa").format(new Date()));

        // Called after inflation because it looks up the action button in the inflated layout.
        setupSendMessage();
        TextView hint3 = (TextView) findViewById(R.id.alert_call_hint3);
        if (!TextUtils.isEmpty(hintText)) {
            hint3.setVisibility(VISIBLE);
            hint3.setText(hintText);
        } else {
            hint3.setVisibility(GONE);
        }
    }

    /**
     * Sets up the second action button to open an SMS compose screen for phoneNumber, then
     * dismisses and reports action id 11.
     */
    private void setupSendMessage() {
        View actionButton = findViewById(R.id.alert_action_btn);
        TextView actionBtnText = (TextView) findViewById(R.id.add_to_contact_txt);
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SENDTO);
                sendIntent.setData(Uri.parse("smsto:" + phoneNumber));
                DisplayUtils.startActivitySafely(getContext(), sendIntent);

                dismiss(DismissReason.MESSAGE);
                // Any id other than 10 is logged by the stats listener as Contact_Click.
                callManager.getCallViewSize().onActionClicked(11,callType);
            }
        });
        actionBtnText.setText(com.bravoria.call.R.string.acb_alert_call_send_message);
    }

    /**
     * Builds the call-ended form, which shows either the call duration or the contact as its main
     * line.
     */
    private void showCallEnded(final String phoneNumber, long durationMillis) {

        LayoutInflater.from(context).inflate(R.layout.acb_phone_alert_end_call_n, this);
        TextView hint1 = (TextView) findViewById(R.id.alert_call_hint1);
        TextView hint2 = (TextView) findViewById(R.id.alert_call_hint2);
        hint1.setText(context.getString(R.string.acb_alert_call_call_ended));

        FrameLayout callBackButton = (FrameLayout) findViewById(R.id.alert_callback_btn);
        callBackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + phoneNumber));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                DisplayUtils.startActivitySafely(context, intent);

                // Unlike the missed-call form, the dismissal here is reported before the action
                // click.
                dismiss(DismissReason.CALL_BACK);
                callManager.getCallViewSize().onActionClicked(10, callType);
            }
        });
        adContainer = (FrameLayout) findViewById(R.id.alert_ad_container);

        setupSendMessage();
        // A zero millisecond duration falls back to the seconds value, for example durationSeconds
        // 95 gives 95000.
        if (durationMillis == 0) {
            durationMillis = durationSeconds * 1000;
        }
        String time;
        int hour, minute, second;
        if (durationMillis != 0) {
            // The cast applies to durationMillis before the division. For 3725000 ms: 3725 s, 62
            // min, second 5, hour 1, minute 2, giving "01:02:05".
            int seconds = (int) durationMillis / 1000;
            int minutes = seconds / 60;
            second = seconds % 60;
            hour = minutes / 60;
            minute = minutes % 60;
            time = String.format(Locale.getDefault(), "%02d:%02d:%02d", hour, minute, second);
        } else {
            time = "00:00";
        }

        TextView hint0 = (TextView) findViewById(R.id.alert_main_text);
        hint0.setTypeface(typeface);
        // calls of at least 30 seconds show their duration, shorter ones the contact
        if (durationMillis >= 30000) {
            hint0.setText(time);
            // When the name is empty, hint2 keeps whatever text the layout gives it.
            if (!TextUtils.isEmpty(contactName)) {
                hint2.setText(contactName);
            }
        } else {
            hint0.setText(contactName);
            // Short calls show the current time under the name, as the missed-call form does.
            hint2.setText(new SimpleDateFormat("h:mm aa").format(new Date()));
        }

        TextView hint3 = (TextView) findViewById(R.id.alert_call_hint3);
        if (!TextUtils.isEmpty(hintText)) {
            hint3.setVisibility(VISIBLE);
            hint3.setText(hintText);
        } else {
            hint3.setVisibility(GONE);
        }
    }

    /**
     * The ad is removed from its container before it is destroyed. Both fields are nulled, so a
     * second call does nothing.
     */
    private void releaseAd() {
        if (adContainer != null) {
            adContainer.removeAllViews();
            adContainer = null;
        }

        if (expressAdView != null) {
            expressAdView.destroy();
            expressAdView = null;
        }
    }

    /**
     * Maps 1 to "out", 2 to "in_fail" and 3 to "in_suc"; any other value gives an empty string,
     * matching callTypeToString below.
     */
    private String getCallTypeStr() {
        String str = "";
        switch (callType) {
            case 1:
                str = "out";
                break;
            case 2:
                str = "in_fail";
                break;
            case 3:
                str = "in_suc";
                break;
        }
        return str;
    }



    /**
     * screenOff is set by screenReceiver, so no ad is built while the receiver has last seen the
     * screen go off.
     */
    @Override
    public void onShown() {
        if (callManager.getCallViewStyle().isAdEnabled() && !screenOff) {
            loadAd(context);
        }
    }


    /**
     * The watcher and ad are released and the reason reported first. For any reason except
     * ACTIVITY_DESTROY, the show time is then saved under the miss-call preference key and the
     * FINISH_CALL_IDLE_ALERT_ACTIVITY notification is sent.
     */
    @Override
    public void dismiss(DismissReason reason) {
        homeKeyWatcher.release();
        releaseAd();
        callManager.getCallViewSize().onDismissed(reason);
        if (DismissReason.ACTIVITY_DESTROY != reason) {
            Preferences.getDefault().putLong("PREFS_ALERT_MISS_CALL_LAST_SHOW_TIME", System.currentTimeMillis());
            com.tormerio.commons.notification.NotificationCenter.sendNotification("FINISH_CALL_IDLE_ALERT_ACTIVITY");
        }
    }

    /**
     * Starts false and changes only through screenReceiver, which is active between attach and
     * detach.
     */
    private boolean screenOff;

    /**
     * Uses the application context for both register and unregister, so the pair matches whichever
     * Context the view was built with.
     */
    void registerScreenReceiver(boolean isRegister) {
        if (!isRegister) {
            try {
                HSApplication.getAppContext().unregisterReceiver(screenReceiver);
            } catch (Exception e) {
                // receiver was not registered
            }
        } else {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            HSApplication.getAppContext().registerReceiver(screenReceiver, filter);
        }
    }

    /**
     * Tracks only the screen-off and screen-on broadcasts named in the filter and ignores any
     * other action.
     */
    BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                screenOff = true;
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                screenOff = false;
            }

        }
    };

    /**
     * Registration is paired with the unregister in onDetachedFromWindow.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerScreenReceiver(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The receiver and watcher are released before the ad-shown state is reported through
        // onVisibilityChanged.
        registerScreenReceiver(false);

        homeKeyWatcher.release();
        callManager.getCallViewSize().onVisibilityChanged(adShown);
        super.onDetachedFromWindow();
    }

    /**
     * When the CloseByClickOutside config flag is on (default false), a press that starts outside
     * callContainer dismisses the alert and is consumed by returning true. All other events go to
     * the superclass.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handed = true;
        if (net.vallara.common.config.ConfigStore.getBoolean(false, new String[]{"Application", "ScreenFlash", "CallAssistant", "CallAssistantCloseByClickOutside"})
                && event.getAction() == MotionEvent.ACTION_DOWN && !DisplayUtils.isEventInsideView(callContainer, event)) {
            dismiss(DismissReason.TOUCH_OUTSIDE);
        } else {
            handed = super.onTouchEvent(event);
        }
        return handed;
    }

    /**
     * 接受 Alert 用于统计相关的事件回调
     */
    public static class CallFinishedStatsListener implements AlertEventListener {

        /**
         * 1 maps to "out", 3 to "in_suc" and 2 to "in_fail"; any other type logs an empty string.
         */
        protected static String callTypeToString(int callType) {
            switch (callType) {
                case 1:
                    return "out";
                case 3:
                    return "in_suc";
                case 2:
                    return "in_fail";
            }
            return "";
        }

        @Override
        public void onShown(int callType, boolean ad_shown) {
            com.tormerio.app.analytics.EventLogger.logEvent("CallFinished_View_Shown", "callType", callTypeToString(callType));
            CallUtils.recordAlertDailyCount("acb_phone_alert_show_count_file_name","acb_phone_call_finish_time_stamp", "acb_phone_call_finish_count", "CallFinished_View_Daily_Shown");

        }

        @Override
        public void onAdShown(int callType) {
            com.tormerio.app.analytics.EventLogger.logEvent("CallFinished_View_AD_Shown", "callType", callTypeToString(callType));
            // Uses its own timestamp and count keys, so the ad count is kept apart from the
            // view-shown count in the same file.
            CallUtils.recordAlertDailyCount("acb_phone_alert_show_count_file_name","acb_phone_call_finish_ad_time_stamp", "acb_phone_call_finish_ad_count", "CallFinished_View_AD_Daily_Shown");

        }

        @Override
        public void onActionClicked(int actionId, int callType) {
            // Only 10, the call-back id, gets its own event; 11 from the message button and any
            // other id fall into Contact_Click.
            if (actionId == 10) {
                com.tormerio.app.analytics.EventLogger.logEvent("CallFinished_View_CallBack_Clicked", "callType", callTypeToString(callType));
            } else {
                com.tormerio.app.analytics.EventLogger.logEvent("CallFinished_View_Contact_Click", "callType", callTypeToString(callType));
            }

        }

        @Override
        public void onAdClicked(int callType) {
            com.tormerio.app.analytics.EventLogger.logEvent("CallFinished_View_AD_Clicked", "callType", callTypeToString(callType));

        }

        /**
         * Dismissals and visibility changes produce no analytics in this listener.
         */
        @Override
        public void onDismissed(DismissReason reason) {

        }

        @Override
        public void onVisibilityChanged(boolean isVisible) {

        }
    }

    /**
     * Answers the policy questions from CallAssistant remote config flags and leaves getAppIconRes
     * to subclasses.
     */
    public static abstract class DefaultAlertPolicy implements AlertPolicy {
        public static int typeNone = 0;
        public static int typeOne = 1;

        /**
         * Type 1 reads the outgoing flag and 3 the incoming flag; 2 and any other value read the
         * failed-incoming flag. Each flag defaults to false when missing.
         */
        @Override
        public boolean isEnabledForCallType(int callType) {
            if (callType == 1) {
                return net.vallara.common.config.ConfigStore.getBoolean(false, new String[]{"Application", "ScreenFlash", "CallAssistant", "ShowWhenOutgoingCall"});
            } else if (callType == 3) {
                return net.vallara.common.config.ConfigStore.getBoolean(false, new String[]{"Application", "ScreenFlash", "CallAssistant", "ShowWhenIncomingCall"});
            } else {
                return net.vallara.common.config.ConfigStore.getBoolean(false, new String[]{"Application", "ScreenFlash", "CallAssistant", "ShowWhenIncomingFailedCall"});
            }
        }

        @Override
        public String getPlacement() {
            // Delegates to the static placement held by CallManager.
            return CallManager.getPlacement();
        }

        @Override
        public boolean isAdEnabled() {
            // Ads stay off unless the ShowAds flag is present and true.
            return net.vallara.common.config.ConfigStore.getBoolean(false, new String[]{"Application", "ScreenFlash", "CallAssistant", "ShowAds"});
        }


    }

    /**
     * Settings an alert needs: ad placement, whether ads and each call type are enabled, and the
     * app icon resource.
     */
    public interface AlertPolicy {
        String getPlacement();

        boolean isAdEnabled();

        boolean isEnabledForCallType(int callType);

        /**
         * The constructor hides the app icon when the configured resource is 0.
         */
        int getAppIconRes();
    }

    /**
     * Receives the alert's lifecycle events: shown, ad shown, action and ad clicks, dismissal and
     * detach.
     */
    public interface AlertEventListener {

        void onShown(int callType, boolean ad_shown);

        void onAdShown(int callType);

        /**
         * actionId is 10 for the call-back button and 11 for the message button in this view.
         */
        void onActionClicked(int actionId, int callType);

        void onAdClicked(int callType);

        void onDismissed(DismissReason reason);

        void onVisibilityChanged(boolean isVisible);
    }

}

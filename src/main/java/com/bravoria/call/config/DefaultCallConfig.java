/*
 * Fallback CallConfig in which most answers are fixed values. The screen-flash settings are read
 * from ConfigStore under Application/ScreenFlash on each call, and the first argument of each
 * ConfigStore call is the value used when the key is absent. Each getter builds a new object per
 * call, so a caller that needs one stable listener must keep the returned instance. Some callbacks
 * log analytics events through EventLogger, others do nothing, and two getters return null.
 */
package com.bravoria.call.config;

import android.content.Context;

import com.bravoria.call.activity.InCallThemeGuideActivity;
import com.bravoria.call.activity.OutAppGuideActivity;
import com.bravoria.call.receiver.IncomingCallReceiver;
import com.bravoria.call.views.CallFinishedView;
import com.bravoria.notification.NotificationAccessGuideAlertActivity;
import com.bravoria.notification.NotificationMessageAlertActivity;
import com.bravoria.util.DisplayUtils;
import com.bravoria.util.MessageViewEvents;
import com.tormerio.app.framework.HSApplication;

public class DefaultCallConfig implements CallConfig {


    @Override
    public boolean isFeatureDisabled() {
        return false;
    }

    @Override
    public void initialize(Context context) {

    }

    @Override
    public boolean isScreenFlashFeatureEnabled() {
        // Defaults to true, so screen flash is available unless config turns it off.
        return net.vallara.common.config.ConfigStore.getBoolean(true, "Application","ScreenFlash","Enable");
    }


    @Override
    public boolean isScreenFlashDefaultOn(){
        // Used by CallAssistantPrefs.isScreenFlashEnabled until the user sets the switch; an
        // absent key means off.
        return net.vallara.common.config.ConfigStore.getBoolean(false, "Application","ScreenFlash","DefaultSwitch");
    }


    @Override
    public boolean isSmsFeatureEnabled() {
        // CallAssistantPrefs uses this as the call assistant's default, so the call assistant
        // starts off.
        return false;
    }


    @Override
    public boolean isMessageFeatureEnabled() {
        // Default for the SMS assistant switch in CallAssistantPrefs, so it also starts off.
        return false;
    }


    @Override
    public boolean isOpenOnScreenFlashEnabled() {
        // Read by CallAssistantPrefs.isOpenWhenScreenFlashOn; when true, turning screen flash on
        // from the UI also turns on both assistants.
        return net.vallara.common.config.ConfigStore.getBoolean(false, "Application","ScreenFlash","CallAssistant","OpenWhenScreenFlashTurnOn");
    }

    @Override
    public int getDefaultThemeIndex() {
        // Theme index stored on the first screen-flash enable when none exists yet; 1 when the key
        // is absent.
        return net.vallara.common.config.ConfigStore.getInt(1,"Application","ScreenFlash","DefaultTheme");
    }

    @Override
    public void refreshConfig() {

    }


    @Override
    public boolean isGuideEnabled() {
        return false;
    }

    @Override
    public IncomingCallReceiver.IncomingCallListener getIncomingCallListener() {
        return new IncomingCallReceiver.IncomingCallListener() {
            @Override
            public boolean onIncomingCall(String phoneNumber, int ringMode) {
                // Returns false for every number and ring mode.
                return false;
            }
        };
    }

    @Override
    public IncomingCallReceiver.CallStateListener getCallStateListener() {
        return new IncomingCallReceiver.CallStateListener() {
            @Override
            public void onCallStarted(String phoneNumber) {

            }

            @Override
            public void onCallStateChanged(int ringMode, String phoneNumber) {

            }

            @Override
            public void onCallAnswered(String phoneNumber) {

            }

            @Override
            public void onCallEnded(String phoneNumber) {

            }

            @Override
            public void onScreenFlashShown(String themeName) {
                // The only state callback that reports anything: it sends the shown theme's name
                // under the "ThemeName" parameter.
                com.tormerio.app.analytics.EventLogger.logEvent("ScreenFlashViewShown", "ThemeName", themeName);
            }
        };
    }

    @Override
    public CallFinishedView.AlertPolicy getCallViewStyle() {
        return new CallFinishedView.DefaultAlertPolicy() {
            @Override
            public int getAppIconRes() {
                return 0;
            }
        };
    }

    @Override
    public CallFinishedView.AlertEventListener getCallViewSize() {
        return new CallFinishedView.CallFinishedStatsListener();
    }

    @Override
    public InCallThemeGuideActivity.ThemeGuideConfig getThemeGuideConfig() {
        return new InCallThemeGuideActivity.ThemeGuideItem();
    }

    @Override
    public InCallThemeGuideActivity.ThemeGuideListener getThemeGuideListener() {
        return new InCallThemeGuideActivity.ThemeGuideCallback();
    }

    @Override
    public OutAppGuideActivity.OutAppGuideConfig getOutAppGuideConfig() {
        return new OutAppGuideActivity.OutAppGuideDefaults();
    }

    @Override
    public OutAppGuideActivity.OutAppGuideListener getOutAppGuideListener() {
        return new OutAppGuideActivity.OutAppGuideItem();
    }

    @Override
    public MessageViewEvents.AlertConfig getAdConfig() {
        // Alert enabled, not full screen, with an empty title and type 0.
        return new MessageViewEvents.AlertConfig() {
            @Override
            public String getAlertTitle() {
                return "";
            }

            @Override
            public boolean isAlertEnabled() {
                return true;
            }

            @Override
            public boolean isFullScreen() {
                return false;
            }

            @Override
            public int getAlertType() {
                return 0;
            }
        };
    }

    @Override
    public MessageViewEvents.MessageViewListener getAdListener() {
        return new MessageViewEvents.MessageViewListener() {
            @Override
            public void onShown() {
                com.tormerio.app.analytics.EventLogger.logEvent("Message_View_Shown");
            }

            @Override
            public void onScreenStateChanged(boolean on) {

            }

            @Override
            public void onDismissed() {
                // Logs the same event name as onAdEnd below, and onTimeout logs the same one as
                // onAdClicked.
                com.tormerio.app.analytics.EventLogger.logEvent("Message_View_AD_Shown");
            }

            @Override
            public void onTimeout() {
                com.tormerio.app.analytics.EventLogger.logEvent("Message_View_AD_Clicked");
            }
        };
    }

    @Override
    public NotificationMessageAlertActivity.AlertConfig getMessageAlertConfig() {
        // Overrides only placement, guide and icon. isReplyEnabled, isNextEnabled and
        // isDirectOpen, which CallAssistantPrefs.isMessageAlertAvailable checks, come from
        // AlertConfig itself.
        return new NotificationMessageAlertActivity.AlertConfig() {
            @Override
            public String getAdPlacement() {
                return "";
            }

            @Override
            public boolean isGuideEnabled() {
                return false;
            }

            @Override
            public int getAppIconRes() {
                return 0;
            }
        };
    }

    @Override
    public NotificationMessageAlertActivity.AlertActions getMessageAlertListener() {
        return new NotificationMessageAlertActivity.AlertActions() {

            @Override
            public void onAdEnd() {
                com.tormerio.app.analytics.EventLogger.logEvent("Message_View_AD_Shown");
            }

            @Override
            public void reportAdShown(boolean isShown) {

            }

            @Override
            public void reportCounts(int[] counts) {
                // The counts array is not read; each report logs one "Message_View_Shown", the
                // same event as the ad listener's onShown.
                com.tormerio.app.analytics.EventLogger.logEvent("Message_View_Shown");
            }

            @Override
            public void onAdClicked() {
                com.tormerio.app.analytics.EventLogger.logEvent("Message_View_AD_Clicked");
            }

            @Override
            public void onAdClosed() {

            }
        };
    }

    @Override
    public NotificationMessageAlertActivity.PermissionHandler getMessageAlertAdListener() {
        return new NotificationMessageAlertActivity.PermissionHandler() {
            @Override
            public void onEnablePermission() {

            }
        };
    }

    @Override
    public DefaultCallUi getCallMenuUi() {
        // DefaultCallUi has no fields, so a new instance per call behaves like any other.
        return new DefaultCallUi();
    }

    @Override
    public CallStyleProvider getCallStyleProvider(){
        // Returns null, so callers must cope with having no style provider.
        return null;
    }

    @Override
    public NotificationAccessGuideAlertActivity.AccessGuideConfig getAccessGuideConfig() {
        // Empty anonymous subclasses, so all behaviour comes from AccessGuideConfig and
        // AccessGuideListener themselves.
        return new NotificationAccessGuideAlertActivity.AccessGuideConfig(){};
    }

    @Override
    public NotificationAccessGuideAlertActivity.AccessGuideListener getAccessGuideListener() {
        return new NotificationAccessGuideAlertActivity.AccessGuideListener(){};
    }

    @Override
    public Class getActivityClass() {
        return null;
    }

    /**
     * Never in test mode.
     */
    @Override
    public boolean isTestMode() {
        return false;
    }

    /**
     * Locked while the keyguard is.
     */
    @Override
    public ScreenState getScreenState() {
        return new ScreenState() {
            @Override
            public boolean isLocked() {
                // The lock state is queried each time isLocked runs, not when the ScreenState is
                // built.
                return DisplayUtils.isKeyguardLocked(HSApplication.getAppContext(), false);
            }
        };
    }

    /**
     * A tap on a message row does nothing.
     */
    @Override
    public NotificationConfig getNotificationConfig() {
        return new NotificationConfig() {
            @Override
            public void show() {
            }
        };
    }
}

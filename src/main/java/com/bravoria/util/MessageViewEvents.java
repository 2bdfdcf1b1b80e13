/*
 * Defines two abstract base classes for a message alert: a listener for its lifecycle and button
 * events, and a config that answers whether and how the alert is shown.
 */
package com.bravoria.util;

import com.bravoria.sms.SmsMessageAlertActivity;
import com.tormerio.app.analytics.EventLogger;
import com.bravoria.notification.SmsNotification;

public class MessageViewEvents {
    /**
     * Subclasses must handle dismissal, screen on/off changes and timeout. The click callbacks log
     * an analytics event by default, so an override that wants that event kept should call super.
     */
    public static abstract class MessageViewListener {
        public void onShown() {

        }

        public abstract void onDismissed();

        public void onResume() {

        }

        public abstract void onScreenStateChanged(boolean screenOn);

        public abstract void onTimeout();

        public void onCloseClicked() {
            EventLogger.logEvent("Message_View_Close_Clicked");
        }

        public void onReplyClicked() {
            EventLogger.logEvent("Message_View_Reply_Clicked");
        }

        public void onOpenAppClicked() {
            EventLogger.logEvent("Message_View_OpenApp_Clicked");
        }

        /**
         * Told why the SMS alert closed; does nothing unless overridden.
         */
        public void onExit(SmsMessageAlertActivity.ExitReason reason) {
        }

        public void onDataBound(SmsNotification message) {
        }
    }

    public static abstract class AlertConfig {
        public AlertConfig() {
        }

        public abstract boolean isAlertEnabled();

        public abstract String getAlertTitle();

        public abstract int getAlertType();

        public boolean isFeatureEnabled() {
            // Reads a boolean from ConfigStore at the path Application, ScreenFlash,
            // CallAssistant, ShowAds, passing false as the default.
            return net.vallara.common.config.ConfigStore.getBoolean(false, new String[]{"Application", "ScreenFlash", "CallAssistant", "ShowAds"});
        }

        public boolean canShowAds() {
            return true;
        }

        public abstract boolean isFullScreen();
    }
}

package com.bravoria.call.config;

import android.content.Context;

import com.bravoria.call.activity.InCallThemeGuideActivity;
import com.bravoria.call.activity.OutAppGuideActivity;
import com.bravoria.call.receiver.IncomingCallReceiver;
import com.bravoria.call.views.CallFinishedView;
import com.bravoria.notification.NotificationAccessGuideAlertActivity;
import com.bravoria.notification.NotificationMessageAlertActivity;
import com.bravoria.util.MessageViewEvents;

/**
 * Host-supplied switches, defaults, listeners and UI hooks. CallManager.getConfig() returns it,
 * and CallAssistantPrefs takes its switch defaults from here.
 */
public interface CallConfig{
    boolean isFeatureDisabled();

    void initialize(Context context);

    boolean isScreenFlashFeatureEnabled();

    /**
     * The value isScreenFlashEnabled() reports until the user stores one.
     */
    boolean isScreenFlashDefaultOn();

    /**
     * The call assistant's value until the user sets it.
     */
    boolean isSmsFeatureEnabled();

    /**
     * The SMS assistant's value until the user sets it.
     */
    boolean isMessageFeatureEnabled();

    /**
     * When true, enabling screen flash (not from SMS) also turns both assistants on.
     */
    boolean isOpenOnScreenFlashEnabled();

    /**
     * Stored as the selected theme the first time screen flash is enabled with no index stored.
     */
    int getDefaultThemeIndex();

    void refreshConfig();

    boolean isGuideEnabled();

    IncomingCallReceiver.IncomingCallListener getIncomingCallListener();

    IncomingCallReceiver.CallStateListener getCallStateListener();

    CallFinishedView.AlertPolicy getCallViewStyle();

    CallFinishedView.AlertEventListener getCallViewSize();

    InCallThemeGuideActivity.ThemeGuideConfig getThemeGuideConfig();

    InCallThemeGuideActivity.ThemeGuideListener getThemeGuideListener();

    OutAppGuideActivity.OutAppGuideConfig getOutAppGuideConfig();

    OutAppGuideActivity.OutAppGuideListener getOutAppGuideListener();

    MessageViewEvents.AlertConfig getAdConfig();

    MessageViewEvents.MessageViewListener getAdListener();

    NotificationMessageAlertActivity.AlertConfig getMessageAlertConfig();

    NotificationMessageAlertActivity.AlertActions getMessageAlertListener();

    NotificationMessageAlertActivity.PermissionHandler getMessageAlertAdListener();

    DefaultCallUi getCallMenuUi();

    CallStyleProvider getCallStyleProvider();

    NotificationAccessGuideAlertActivity.AccessGuideConfig getAccessGuideConfig();

    NotificationAccessGuideAlertActivity.AccessGuideListener getAccessGuideListener();

    Class getActivityClass();

    /**
     * Whether an SMS that cannot be parsed is replaced by a sample message.
     */
    boolean isTestMode();

    /**
     * The screen state the message center asks before it shows its guide.
     */
    ScreenState getScreenState();

    /**
     * The action a tap on a message row runs.
     */
    NotificationConfig getNotificationConfig();

    /**
     * Tells whether the device is locked.
     */
    interface ScreenState {
        /** True while the keyguard is locked. */
        boolean isLocked();
    }

    /**
     * What a tap on a message row does.
     */
    interface NotificationConfig {
        /** Runs when a message row is tapped. */
        void show();
    }
}

/*
 * Supplies the call-screen library's DefaultCallConfig with this app's pieces: a call-state
 * listener, the call-finished and menu UI objects, an alert config and style values. The listener
 * ties call events to the shared FlashlightBlinker singleton. A starting call may begin a blink,
 * an answer or any state change ends it, and a call ending does nothing. The two private helpers
 * read WasherSettings and the Flashlight and FlashlightBlinker singletons on every event, so a
 * changed setting applies from the next call event. Menu texts come from string resources through
 * HSApplication's context.
 */
package com.zalrano.ledflashlight.washer;

import com.tormerio.app.analytics.EventLogger;
import net.vallara.common.config.ConfigStore;
import com.tormerio.app.framework.HSApplication;
import com.bravoria.call.receiver.IncomingCallReceiver;
import com.zalrano.ledflashlight.washer.manager.FlashlightBlinker;
import com.zalrano.ledflashlight.washer.service.NotificationServiceV18;
import com.zalrano.ledflashlight.washer.util.AutoPilotEvents;
import com.zalrano.ledflashlight.washer.util.ConfigGate;
import com.zalrano.ledflashlight.washer.util.Utils;
import com.zalrano.ledflashlight.washer.util.WasherSettings;
import com.sunspotmix.torch.R;

import java.util.List;

public class CallScreenProvider extends com.bravoria.call.config.DefaultCallConfig {
    @Override
    public IncomingCallReceiver.CallStateListener getCallStateListener() {
        // A new anonymous listener is built each time this getter runs; it holds no state of its
        // own, because all blink state lives in the blinker singleton.
        return new IncomingCallReceiver.CallStateListener() {
            @Override
            public void onCallStarted(String phoneNumber) {
                maybeStartScreenFlash();
            }

            @Override
            public void onCallAnswered(String phoneNumber) {
                maybeStopScreenFlash();
            }

            @Override
            public void onCallEnded(String phoneNumber) {
            }

            @Override
            public void onCallStateChanged(int status, String reason) {
                // Any state change stops the blink in the same way as an answer does.
                maybeStopScreenFlash();
            }

            @Override
            public void onScreenFlashShown(String themeName) {
                // Records which theme the library displayed, with the theme name as the only event
                // parameter.
                EventLogger.logEvent("ScreenFlashViewShown", "ThemeName", themeName);
            }
        };
    }

    @Override
    public Class getActivityClass() {
        // Returns NotificationServiceV18's class only when Utils.isApi18Plus is true; otherwise
        // the library gets null.
        return Utils.isApi18Plus ? NotificationServiceV18.class : null;
    }

    /**
     * Starts only with the call reminder on, com.tormerio.flashlight.Flashlight.getInstance().isOn() false, and no blink
     * already running, so repeated calls do not restart it.
     */
    private static void maybeStartScreenFlash() {
        if (WasherSettings.isCallReminderEnabled() && !com.tormerio.flashlight.Flashlight.getInstance().isOn() && !FlashlightBlinker.getInstance().isBlinking()) {
            FlashlightBlinker.getInstance().startBlink();
        }
    }

    /**
     * Stops only while the call reminder setting is on and a blink is running, so repeated answer
     * and state-change events after the blink has ended do nothing.
     */
    private static void maybeStopScreenFlash() {
        if (WasherSettings.isCallReminderEnabled() && FlashlightBlinker.getInstance().isBlinking()) {
            FlashlightBlinker.getInstance().stopBlink();
        }
    }

    @Override
    public com.bravoria.call.views.CallFinishedView.AlertPolicy getCallViewStyle() {
        return new com.bravoria.call.views.CallFinishedView.DefaultAlertPolicy() {
            @Override
            public int getAppIconRes() {
                return 0;
            }
        };
    }

    @Override
    public com.bravoria.call.views.CallFinishedView.AlertEventListener getCallViewSize() {
        return new ThemeSelectorView();
    }

    @Override
    public com.bravoria.call.config.DefaultCallUi getCallMenuUi() {
        return new ScreenFlashGuideSettings();
    }

    @Override
    public com.bravoria.util.MessageViewEvents.AlertConfig getAdConfig() {
        return new com.bravoria.util.MessageViewEvents.AlertConfig() {
            @Override
            public String getAlertTitle() {
                return "Texture";
            }

            @Override
            public boolean isAlertEnabled() {
                // Of the four alert settings only this flag varies; it follows
                // ConfigGate.isMessageAssistantEnabled each time it is asked, and the other three
                // return fixed values.
                return ConfigGate.isMessageAssistantEnabled();
            }

            @Override
            public boolean isFullScreen() {
                return true;
            }

            @Override
            public int getAlertType() {
                return 0;
            }
        };
    }

    @Override
    public com.bravoria.call.config.CallStyleProvider getCallStyleProvider() {
        return new com.bravoria.call.config.CallStyleProvider() {
            @Override
            public int getBackgroundColor() {
                return R.drawable.acb_screen_flash_guide_bg;
            }

            @Override
            public int getAccentColor() {
                return 0;
            }
        };
    }


    /**
     * Calls the base onShown first so its own handling of the shown view still runs, then logs the
     * call-finished-view feature-open event.
     */
    private static class ThemeSelectorView extends com.bravoria.call.views.CallFinishedView.CallFinishedStatsListener {
        @Override
        public void onShown(int type, boolean isLocked) {
            super.onShown(type, isLocked);
            AutoPilotEvents.FeatureOpenEvents.logCallFinishedView();
        }
    }

    /**
     * Menu UI whose themes come from the config list Application/ScreenFlash/Theme and whose four
     * text getters return, in order, the terms URL, the policy URL, the plain privacy-policy text
     * and the terms-of-service text.
     */
    private static class ScreenFlashGuideSettings extends com.bravoria.call.config.DefaultCallUi {
        @Override
        public List<?> getThemes() {
            return ConfigStore.getList("Application", "ScreenFlash", "Theme");
        }

        @Override
        public boolean isAlertEnabled() {
            // Reads Application/FeaturesGuide/ScreenFlashGuide/GuideCloseByBackBtnDisable and
            // falls back to false when the config has no value there.
            return ConfigStore.getBoolean(false, new String[]{"Application", "FeaturesGuide", "ScreenFlashGuide", "GuideCloseByBackBtnDisable"});
        }

        @Override
        public String getPrimaryText() {
            return HSApplication.getAppContext().getString(R.string.term_service_url);
        }

        @Override
        public String getSecondaryText() {
            return HSApplication.getAppContext().getString(R.string.policy_url);
        }

        @Override
        public String getActionText() {
            return HSApplication.getAppContext().getString(R.string.privacy_policy_without_hyperlink);

        }

        @Override
        public String getHintText() {
            return HSApplication.getAppContext().getString(R.string.terms_of_service);
        }


    }
}

/*
 * Stores the call-assistant, SMS-assistant and screen-flash switches in the default Preferences
 * store, and announces each change through NotificationCenter. A switch that has never been
 * written falls back to a value from the CallConfig held by CallManager. Those reads, and
 * applyScreenFlashEnabled, therefore need CallManager.initialize to have run first, or getInstance
 * throws IllegalStateException. Turning screen flash on can also turn on both assistants, and it
 * seeds the stored theme index. canUseCallAssistant combines the default SMS app, the
 * message-alert config and notification access.
 */
package com.bravoria.call;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Telephony;
import android.text.TextUtils;

import com.bravoria.call.config.CallManager;
import com.bravoria.notification.NotificationMessageAlertActivity;
import com.bravoria.util.AppChecker;
import com.tormerio.app.framework.HSApplication;
import com.tormerio.commons.utils.Preferences;

import java.util.List;

public class CallAssistantPrefs {

    private static final String PREFS_CALL_ASSISTANT = "prefs_call_assistant";
    private static final String PREFS_SCREEN_FLASH = "prefs_screen_flash";
    private static final String PREFS_IS_MODULE_OPENED_BEFORE = "prefs_is_module_opened_before";

    /**
     * Read-modify-write on the stored int, starting from 0, so the first call for a key returns 1
     * and the second returns 2.
     */
    public static int incrementCounter(String key) {
        int value = Preferences.getDefault().getInt(key, 0);
        value++;
        Preferences.getDefault().putInt(key, value);
        return value;
    }

    /**
     * Returns the package of the default SMS app, or null when none is found. From KitKat on, the
     * platform Telephony API answers. On older releases, the first activity the package manager
     * lists for viewing the MMS/SMS content type is taken.
     */
    public static String getDefaultSmsPackage(Context context) {
        String defaultPackageName = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            defaultPackageName = Telephony.Sms.getDefaultSmsPackage(context);
        } else {

            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .setType("vnd.android-dir/mms-sms");
            List<ResolveInfo> resolveInfo = context.getPackageManager().queryIntentActivities(intent, 0);
            // A null or empty query result leaves defaultPackageName null.
            if (resolveInfo != null && !resolveInfo.isEmpty()) {
                ResolveInfo info = resolveInfo.get(0);
                defaultPackageName = info.activityInfo.packageName;
            }
        }

        return defaultPackageName;
    }

    public static void saveInt(String key, int value) {
        Preferences.getDefault().putInt(key, value);
    }


    public static void setCallAssistantEnabled(boolean enabled) {
        Preferences.getDefault().putBoolean(PREFS_CALL_ASSISTANT, enabled);
        com.tormerio.commons.notification.NotificationCenter.sendNotification("NOTIFY_CHANGE_CALL_ASSISTANT");
    }

    /**
     * Writes the flag first and sends NOTIFY_CHANGE_SCREEN_FLASH last. With enabled false, nothing
     * else happens: the opened-before marker and the theme index keep their values. fromSms only
     * suppresses the automatic enabling of the assistants.
     */
    public static void applyScreenFlashEnabled(boolean enabled, boolean fromSms) {
        Preferences.getDefault().putBoolean(PREFS_SCREEN_FLASH, enabled);
        if (enabled) {
            // This method only ever sets the marker to true, so it records that screen flash was
            // switched on at least once.
            Preferences.getDefault().putBoolean(PREFS_IS_MODULE_OPENED_BEFORE, true);
        }
        // Both assistants are enabled only when the change is not from the SMS path and the config
        // asks for it. Each setter sends its own change notification before the screen-flash one
        // at the end.
        if (!fromSms && enabled && CallAssistantPrefs.isOpenWhenScreenFlashOn()) {
            CallAssistantPrefs.setCallAssistantEnabled(true);
            CallAssistantPrefs.setSmsAssistantEnabled(true);
        }

        if (enabled) {
            saveInt("ShowScreenFlashGuideDialog", 536870911);
            // -1 means no index is stored yet. An existing choice, including 0, is kept. Only the
            // first enable writes the config default, for example 1 under DefaultCallConfig when
            // ConfigStore has no DefaultTheme value.
            int selector = getInt("PREFS_SCREEN_FLASH_SELECTOR_INDEX", -1);
            if (selector < 0) {
                selector = CallManager.getInstance().getConfig().getDefaultThemeIndex();
                saveInt("PREFS_SCREEN_FLASH_SELECTOR_INDEX", selector);
            }
        }
        com.tormerio.commons.notification.NotificationCenter.sendNotification("NOTIFY_CHANGE_SCREEN_FLASH");

    }


    public static boolean isCallAssistantEnabled() {
        // Until the switch is first written, the default comes from the config's
        // isSmsFeatureEnabled; DefaultCallConfig returns false there.
        return Preferences.getDefault().getBoolean(PREFS_CALL_ASSISTANT, CallManager.getInstance().getConfig().isSmsFeatureEnabled());
    }

    public static int getInt(String key, int defaultValue) {
        return Preferences.getDefault().getInt(key, defaultValue);
    }

    public static void setSmsAssistantEnabled(boolean enabled) {
        Preferences.getDefault().putBoolean(PREFS_SMS_MESSAGE_ASSISTANT, enabled);
        com.tormerio.commons.notification.NotificationCenter.sendNotification("NOTIFY_CHANGE_SMS_ASSISTANT");
    }

    public static boolean isSmsAssistantEnabled() {
        // When nothing is stored, the default comes from the config's isMessageFeatureEnabled.
        return Preferences.getDefault().getBoolean(PREFS_SMS_MESSAGE_ASSISTANT,
                CallManager.getInstance().getConfig().isMessageFeatureEnabled());
    }


    /**
     * UI entry point that always passes fromSms false, so the config-driven enabling of both
     * assistants can apply.
     */
    public static void setScreenFlashEnabled(boolean enabled) {
        applyScreenFlashEnabled(enabled, false);

    }

    /**
     * All three checks must hold: the default SMS package matches a fixed package name, the
     * message-alert config allows it, and the app has notification access. Evaluation stops at the
     * first false.
     */
    public static boolean canUseCallAssistant() {
        return isFacebookMessengerDefaultSms() &&
                isMessageAlertAvailable() && AppChecker.hasNotificationAccess(HSApplication.getAppContext());
    }

    public static boolean isFacebookMessengerDefaultSms() {
        // TextUtils.equals treats a null package as different from the fixed name, so a device
        // with no default SMS app gives false.
        return TextUtils.equals(getDefaultSmsPackage(HSApplication.getAppContext()), "com.facebook.orca");
    }


    public static boolean isMessageAlertAvailable() {
        NotificationMessageAlertActivity.AlertConfig alertConfig = CallManager.getInstance().getConfig().getMessageAlertConfig();
        // Reply must be on, plus at least one of next or direct open. Reply on, next off and
        // direct open on gives true; reply off gives false whatever the others are.
        boolean result = alertConfig.isReplyEnabled() && (alertConfig.isNextEnabled() || alertConfig.isDirectOpen());
        return result;
    }

    /**
     * Declared after the methods that use it; as a static constant it is still visible to them.
     */
    private static final String PREFS_SMS_MESSAGE_ASSISTANT = "prefs_sms_message_assistant";


    public static boolean isScreenFlashEnabled() {
        return Preferences.getDefault().getBoolean(PREFS_SCREEN_FLASH,
                CallManager.getInstance().getConfig().isScreenFlashDefaultOn());
    }

    /**
     * Read from the config on every call rather than stored, so changes in config alter later
     * enabling without touching saved prefs.
     */
    public static boolean isOpenWhenScreenFlashOn() {
        return CallManager.getInstance().getConfig().isOpenOnScreenFlashEnabled();
    }

}

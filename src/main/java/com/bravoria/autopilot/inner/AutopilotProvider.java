/*
 * Serves as the library's in-process entry point, exposed as a content provider. At creation it
 * starts the assist service and registers a one-shot observer that later checks the libAutoPilot
 * config and creates the ConfigManager, EventTracker and PublishDataFetcher singletons. Callers
 * then reach the library through call(): a string method name picks a ConfigManager query or an
 * EventTracker event, and results come back in a Bundle keyed by that same method name. The data
 * methods return null or 0 and expose nothing.
 */
package com.bravoria.autopilot.inner;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.bravoria.autopilot.inner.event.EventDbHelper;
import com.bravoria.autopilot.util.AutopilotLog;
import net.vallara.common.config.ConfigStore;
import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.notification.NotificationObserver;
import com.tormerio.commons.utils.DataBundle;
import com.tormerio.commons.utils.Logger;

public class AutopilotProvider extends ContentProvider {
    /**
     * Stops the assist service when the libAutoPilot section is absent or empty; otherwise it only
     * logs. An empty ConfigFile is logged as an error but does not end initialization.
     */
    private  void initAutoPilot(){
        if(ConfigStore.getMap("libAutoPilot") == null || ConfigStore.getMap("libAutoPilot").isEmpty()) {
            AutopilotLog.info("yaml: libAutopilot is empty");
            AutopilotAssistService.stopAssist(getContext());
            return;
        }
        String configFileName = ConfigStore.getStringWithDefault("", "libAutoPilot", "ConfigFile");
        if(TextUtils.isEmpty(configFileName)) {
            AutopilotLog.error("yaml libAutoPilot-ConfigFile invalid");
        }
        // Enable is read with a default of true, so a section without that key logs as enabled.
        AutopilotLog.info("init libAutoPilot Enabled:" + ConfigStore.getBoolean(true, "libAutoPilot", "Enable")
                + " ConfigFile:" + ConfigStore.getStringWithDefault("", "libAutoPilot", "ConfigFile"));
    }

    @Override
    public boolean onCreate() {
        AutopilotLog.info("AutopilotProvider onCreate");
        // The observer removes itself at the end of onReceive, so its body runs for the first
        // HS_APPLICATION_CREATED notification only.
        NotificationCenter.addObserver("HS_APPLICATION_CREATED", new NotificationObserver() {
            @Override
            public void onReceive(String type, DataBundle p1) {
                initAutoPilot();
                // These getInstance calls still run when initAutoPilot returned early on empty
                // config, so the singletons exist either way.
                PublishDataFetcher.getInstance();
                ConfigManager.getInstance();
                EventTracker.getInstance();
                NotificationCenter.removeObserver(this);
            }
        });
        // The service starts here, before the observer fires; initAutoPilot may stop it again if
        // the config turns out to be empty.
        AutopilotAssistService.startAssist(getContext());
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // An unknown method, or a case whose extras are null, returns this bundle empty.
        Bundle ret = new Bundle();
        switch (method) {
            case "CALL_SET_DEBUG_CONFIG":
                if(extras != null){
                    // If the log key is absent, logging follows Logger.isDebugMode(); the other
                    // two flags default to true.
                    AutopilotLog.logEnabled = extras.getBoolean("EXTRA_KEY_ENABLE_LOG", Logger.isDebugMode());
                    AutopilotLog.jsonFormatEnabled = extras.getBoolean("EXTRA_KEY_ENABLE_JSON_FORMAT", true);
                    AutopilotLog.crashInDebug = extras.getBoolean("EXTRA_KEY_CRASH_IN_DEBUG", true);
                }
                break;
            case "CALL_GET_ALL_TOPIC_JSON":
                // Each result is stored under the method name itself, so a caller reads it back
                // with the same string it sent.
                ret.putString(method, ConfigManager.getInstance().getAllTopics().toString());
                break;
            case "CALL_GET_TOPIC_JSON":
                if(extras != null){
                    ret.putString(method, ConfigManager.getInstance()
                            .getTopicConfig(extras.getString("EXTRA_KEY_TOPIC_ID")).toString());
                }
                break;
            case "CALL_FETCH_REMOTE_CONFIG":
                ConfigManager.getInstance().refreshRemotePilotConfig();
                break;
            case "CALL_GET_VARIATION_TO_TEST_NOW":
                if(extras != null){
                    String selectedVariation = ConfigManager.getInstance()
                            .getVariationToTestNow(extras.getString("EXTRA_KEY_TOPIC_ID"),
                                    extras.getString("EXTRA_KEY_VARIATION_NAME"));
                    // The value goes back as a String, which putSerializable takes.
                    ret.putSerializable(method, selectedVariation);
                }
                break;
            case "CALL_GET_VARIATION_CHECK_SUM":
                if(extras != null){
                    String checkSum = ConfigManager.getInstance()
                            .getVariationChecksum(extras.getString("EXTRA_KEY_TOPIC_ID"),
                                    extras.getString("EXTRA_KEY_VARIATION_NAME"));
                    ret.putString(method, checkSum);
                }
                break;
            case "CALL_LOG_MAIN_APP_OPEN":
                EventTracker.getInstance().trackMainAppOpen();
                break;
            case "CALL_LOG_EXTENDED_ACTIVE":
                EventTracker.getInstance().trackExtendedActive();
                break;
            case "CALL_LOG_EXTENDED_DEACTIVE":
                EventTracker.getInstance().trackExtendedDeactive();
                break;
            case "CALL_LOG_MAIN_APP_CLOSE":
                EventTracker.getInstance().trackMainAppClose();
                break;
            case "CALL_LOG_AD_SHOW":
                EventTracker.getInstance().trackAdShow();
                break;
            case "CALL_LOG_AD_CLICK":
                EventTracker.getInstance().trackAdClick();
                break;
            case "CALL_LOG_AD_NETWORK_MATCHED":
                EventTracker.getInstance().trackAdNetworkMatched();
                break;
            case "CALL_LOG_AD_NETWORK_REQUEST":
                EventTracker.getInstance().trackAdNetworkRequest();
                break;
            case "CALL_LOG_AD_APP_REQUEST":
                EventTracker.getInstance().trackAdAppRequest();
                break;
            case "CALL_LOG_IAP":
                if(extras!= null){
                    // Bundle.getDouble returns 0.0 when the key is missing, so an IAP without a
                    // value is tracked as 0.0.
                    double valueUSD = extras.getDouble("EXTRA_KEY_EVENT_VALUE");
                    EventTracker.getInstance().trackIap(valueUSD);
                }
                break;
            case "CALL_LOG_TOPIC_EVENT":
                if(extras!= null){
                    // A missing topic id becomes the empty string, while a missing event name
                    // stays null.
                    String topicId = extras.getString("EXTRA_KEY_TOPIC_ID", "");
                    String eventName = extras.getString("EXTRA_KEY_EVENT_NAME", null);
                    // containsKey keeps "no value" apart from zero: without the key eventValue is
                    // null, while a value of 0.0 passes as 0.0.
                    Double eventValue = extras.containsKey("EXTRA_KEY_EVENT_VALUE") ?
                            extras.getDouble("EXTRA_KEY_EVENT_VALUE") : null;
                    EventTracker.getInstance().trackTopicEvent(topicId, eventName, eventValue, null);
                }
                break;
            case "CALL_LOG_APP_EVENT":
                if(extras!= null){
                    String eventName = extras.getString("EXTRA_KEY_EVENT_NAME", null);
                    Double eventValue = extras.containsKey("EXTRA_KEY_EVENT_VALUE") ?
                            extras.getDouble("EXTRA_KEY_EVENT_VALUE") : null;
                    EventTracker.getInstance().trackEventWithCases(eventName, eventValue);
                }
                break;
            case "CALL_AUTO_TEST_MESSENGER":
                // The messengers are stored only when Logger reports debug mode; otherwise this
                // call changes nothing.
                if(Logger.isDebugMode() && extras != null){
                    EventDbHelper.primaryMessenger = extras.getParcelable("EXTRA_KEY_SAVE_MESSENGER");
                    EventDbHelper.secondaryMessenger = extras.getParcelable("EXTRA_KEY_SENT_MESSENGER");
                }
                break;
        }

        return ret;
    }

    @Override
    public Cursor query(Uri uri, String[] strings, String s, String[] strings1, String s1) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        return 0;
    }

}

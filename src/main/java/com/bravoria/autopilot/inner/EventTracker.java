/*
 * Builds analytics events and hands them to EventUploader, doing all assembly on its own
 * EventThread. Public methods post a Runnable to that thread, which then runs trackEvent.
 * App-level events carry the case ids of life_time topics, collected from ConfigManager's topics;
 * topic events carry the topic's id, type, case and variations, taken from ConfigManager's cached
 * or looked-up topic. Extra data passed by a caller is added last.
 */
package com.bravoria.autopilot.inner;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.bravoria.autopilot.util.AutopilotLog;
import com.bravoria.autopilot.util.AutopilotPrefs;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tormerio.app.framework.HSApplication;
import com.tormerio.commons.utils.Logger;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * Singleton through EventHolder; its single handler keeps events in the order the calls were
 * posted.
 */
class EventTracker {
    private Handler handler;
    private EventUploader uploader;
    private Context context;

    private EventTracker() {
        HandlerThread handlerThread = new HandlerThread("EventThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        context = HSApplication.getAppContext().getApplicationContext();
        uploader = new EventUploader(context);
    }

    public static EventTracker getInstance() {
        return EventHolder.instance;
    }

    /**
     * Runs on EventThread. Events logged before the initial state is settled carry needToFix.
     */
    private void trackEvent(boolean isAppEvent, JsonObject currentTopicJson, String eventName, Double value,
                            JsonObject data) {

        // needToFix is set whenever AutopilotPrefs reports it has not initialised, so such events
        // can be told apart later.
        boolean isNeedFixState = !AutopilotPrefs.hasInitialized();
        AutopilotLog.debug("isNeedFixState:"+isNeedFixState
                +" isAppEvent:"+isAppEvent+" eventName:"+eventName+" eventValue:"+value);
        JsonObject eventJson = new JsonObject();
        // A random UUID per event lets the receiver tell events apart even when all other fields
        // are equal.
        eventJson.addProperty("id", UUID.randomUUID().toString());
        eventJson.addProperty("name", eventName);
        // timestamp comes from AutopilotPrefs' server time, device_timestamp from the local clock,
        // and the stored offset is sent too, so both clocks can be compared.
        eventJson.addProperty("timestamp", AutopilotPrefs.getServerTime());
        eventJson.addProperty("device_timestamp", System.currentTimeMillis());
        eventJson.addProperty("server_time_offset", AutopilotPrefs.getServerTimeOffset());
        if (value != null) {
            eventJson.addProperty("value", value);
        }
        if (isNeedFixState)
            eventJson.addProperty("needToFix", true);
        JsonObject curData = new JsonObject();
        // App events are only checked against app_events and are sent even when the name is not
        // listed or the list is missing.
        if (isAppEvent) {
            JsonArray appEvenJson = ConfigManager.getInstance().getAppEvents();
            if (appEvenJson != null) {
                JsonObject eventCheckJson = new JsonObject();
                eventCheckJson.addProperty("name", eventName);
                // Matches only an entry equal to {"name": eventName}; an entry with extra fields
                // counts as not found and just logs a warning.
                if (!appEvenJson.contains(eventCheckJson)) {
                    AutopilotLog.warning("app event:" + eventName + " not found");
                }
            } else {
                AutopilotLog.warning("app event json is invalid");
            }
        } else {
            // A topic event without a topic object is dropped and nothing is uploaded.
            if (currentTopicJson == null) {
                AutopilotLog.warning("currentTopicJson is null");
                return;
            } else {
                // Without topic_id only a warning is logged, and the event is still sent with
                // whatever caller data exists.
                if (currentTopicJson.has("topic_id")) {
                    curData.add("topic_id", currentTopicJson.get("topic_id"));

                    if (Logger.isDebugMode()) {
                        boolean eventExist = false;
                        try {
                            if (currentTopicJson.has("events")) {
                                JsonArray allEvents = currentTopicJson.getAsJsonArray("events");
                                JsonObject eventCheckJson = new JsonObject();
                                eventCheckJson.addProperty("name", eventName);
                                eventExist = allEvents.contains(eventCheckJson);
                            }
                        } catch (Exception e) {
                            AutopilotLog.debug("err:" + e.getMessage());
                        }
                        AutopilotLog.checkCondition(eventExist, "eventName:"
                                + eventName + " not found");
                    }

                    // topic_type is read as a string, so a non-primitive value throws on
                    // EventThread here.
                    if (currentTopicJson.has("topic_type")) {
                        curData.addProperty("topic_type", currentTopicJson.get("topic_type").getAsString());
                    } else {
                        AutopilotLog.warning("topic_type not found");
                    }
                    if (currentTopicJson.has("case_id")) {
                        curData.add("case_id", currentTopicJson.get("case_id"));
                    }
                    if (currentTopicJson.has("variations")) {
                        curData.add("variations", currentTopicJson.get("variations"));
                    }
                } else {
                    AutopilotLog.warning("topic_id not found");
                }
            }
        }
        // Caller data is added last and overwrites keys of the same name, including topic_id or
        // cases.
        if (data != null && data.size() > 0) {
            for (Iterator<Map.Entry<String, JsonElement>> it = data.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, JsonElement> one = it.next();
                curData.add(one.getKey(), one.getValue());
            }
        }

        eventJson.add("data", curData);

        // Uploading, storage and retries are left to EventUploader.
        uploader.postEvent(eventJson);
    }

    /**
     * The price becomes the event value of an app-level iap event.
     */
    public void trackIap(double price) {
        trackEventWithCases("iap", price);
    }

    // app-level event carrying the case ids of all life-time topics
    void trackEventWithCases(final String eventName, final Double eventValue) {
        // Work runs on EventThread, so the topics are read when the Runnable runs, not when the
        // call is made.
        handler.post(new Runnable() {
            @Override
            public void run() {
                JsonObject casesData = new JsonObject();
                JsonArray caseIds = new JsonArray();
                JsonObject allTopics = ConfigManager.getInstance().getAllTopics();
                if (allTopics != null) {

                    for (Iterator<Map.Entry<String, JsonElement>> it = allTopics.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry<String, JsonElement> one = it.next();
                        try {
                            JsonObject curTopic = one.getValue().getAsJsonObject();
                            // A topic without topic_type throws here; the exception is logged and
                            // only that topic is skipped.
                            if (TextUtils.equals("life_time", curTopic.get("topic_type").getAsString())
                                    && curTopic.has("case_id")) {
                                caseIds.add(curTopic.get("case_id"));
                            }
                        } catch (Exception e) {
                            AutopilotLog.warning("err:" + e.getMessage());
                        }
                    }

                }
                casesData.add("cases", caseIds);
                // isAppEvent is true, so no topic object is needed and the array is sent under
                // data.cases, even when empty.
                trackEvent(true, null, eventName, eventValue, casesData);
            }
        });
    }

    /**
     * The topic is resolved on EventThread through getCachedTopic, so a one_time topic seen first
     * here is tracked and cached by ConfigManager as well.
     */
    public void trackTopicEvent(final String topicId, final String eventName, final Double value, final JsonObject data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                trackEvent(false, ConfigManager.getInstance().getCachedTopic(topicId), eventName,
                        value, data);
            }
        });
    }

    public void trackMainAppOpen() {
        trackEventWithCases("main_app_open", null);
    }

    public void trackMainAppClose() {
        // With a long duration this rounds milliseconds to the nearest second: 2499 gives 2999 /
        // 1000 = 2 and 2500 gives 3000 / 1000 = 3.
        trackEventWithCases("main_app_close",
                Double.valueOf((AutopilotPrefs.getSessionDuration() + 500L) / 1000L));
    }

    public void trackExtendedActive() {
        trackEventWithCases("extended_active", null);
    }

    public void trackExtendedDeactive() {
        trackEventWithCases("extended_deactive", null);
    }

    /**
     * Uses the application context saved in the constructor.
     */
    public void startAssistService() {
        AutopilotAssistService.startAssist(context);
    }

    public void trackAdShow() {
        trackEventWithCases("ad_show", null);
    }

    public void trackAdClick() {
        trackEventWithCases("ad_click", null);
    }

    public void trackAdNetworkMatched() {
        trackEventWithCases("ad_network_matched", null);
    }

    public void trackAdNetworkRequest() {
        trackEventWithCases("ad_network_request", null);
    }

    public void trackAdAppRequest() {
        trackEventWithCases("ad_app_request", null);
    }

    void onAppOpen() {
        trackMainAppOpen();
    }

    void onAppClose() {
        trackMainAppClose();
    }

    /**
     * Holder class: the instance and its EventThread are created on first getInstance.
     */
    private static class EventHolder {
        private static final EventTracker instance = new EventTracker();
    }
}

/*
 * Queues analytics events in a local store and uploads them over HTTP in batches, with the
 * sequencing done on one upload HandlerThread. postEvent hands an event to that thread, which
 * inserts it and schedules a debounced upload pass. That pass reads stored records, passing in the
 * in-flight list, and then falls through to repairing flagged records once the initial state is
 * settled. dispatchUpload adds records to the shared pendingEvents list, attaches the device block
 * from EventJsonUtils, and splits the records into batches of 20 that uploadBatch sends through a
 * TaskDispatcher. Response listeners delete acknowledged records from the store and remove each
 * batch from pendingEvents.
 */
package com.bravoria.autopilot.inner;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.bravoria.autopilot.inner.connection.ServiceRequest;
import com.bravoria.autopilot.inner.event.EventDbHelper;
import com.bravoria.autopilot.inner.event.EventRecord;
import com.bravoria.autopilot.util.AutopilotLog;
import com.bravoria.autopilot.util.AutopilotPrefs;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tormerio.commons.connection.http.request.HttpMethod;
import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.notification.NotificationObserver;
import com.tormerio.commons.utils.DataBundle;
import net.vallara.common.task.TaskDispatcher;
import net.vallara.common.utils.ErrorInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Upload events, Pending Events load into memory
 * Achieve thread safety
 */
class EventUploader {
    /**
     * Persistent event store. A record is deleted here only from a response listener in
     * uploadBatch.
     */
    private EventDbHelper eventStore;
    private Context context;
    /**
     * Pool sized to the number of available processors. It runs the HTTP requests so the upload
     * thread is not blocked on the network.
     */
    private TaskDispatcher executor;
    /**
     * Bound to the upload thread. Inserts and upload passes are posted here, so they run one at a
     * time in the order they were posted.
     */
    private Handler handler;
    /*This variable collect the event who is start upload but not receive the response*/
    private List<EventRecord> pendingEvents = new CopyOnWriteArrayList<>();

    public EventUploader(Context context) {
        // Holds the application context so the uploader does not keep an activity alive.
        this.context = context.getApplicationContext();
        eventStore = new EventDbHelper(this.context);

        executor = new TaskDispatcher(Runtime.getRuntime().availableProcessors());

        // 开启upload thread
        HandlerThread uploadHandlerThread = new HandlerThread("uploadThread");
        uploadHandlerThread.start();

        handler = new Handler(uploadHandlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    // store a posted event
                    case 1: {
                        eventStore.insertEvent((JsonObject) msg.obj);
                        //删除消息，进行batch上传
                        handler.removeMessages(2);
                        // Together with the removal just above, this debounces uploads: each new
                        // event moves the pass 200 ms later. A burst of posts spaced less than 200
                        // ms apart therefore yields one upload pass, 200 ms after the last post.
                        handler.sendMessageDelayed(handler.obtainMessage(2), 200);
                        break;
                    }
                    // upload stored events, then continue with the events that need fixing
                    case 2: {
                        dispatchUpload(eventStore.getUnfixedEvents(pendingEvents));
                    }
                    // user initialization complete
                    case 3: {
                        uploadNeedFixEvents();
                        break;
                    }
                }
                return false;
            }
        });

        // The observer is needed only while the initial state is unsettled. It posts message 3
        // once and then unregisters itself, so later notifications do nothing.
        if (!AutopilotPrefs.hasInitialized()) {
            NotificationCenter.addObserver("com.bravoria.autopilot.USER_INIT_COMPLETE", new NotificationObserver() {
                @Override
                public void onReceive(String s, DataBundle bundle) {
                    handler.sendMessage(handler.obtainMessage(3));
                    NotificationCenter.removeObserver(this);
                }
            });
        }
    }

    /**
     * This does work only once the initial state is settled and the store has records to fix. It runs
     * on the upload thread.
     */
    private void uploadNeedFixEvents() {
        if (AutopilotPrefs.hasInitialized()) {
            List<EventRecord> fixEvents = eventStore.getEventsToFix(pendingEvents);
            if (fixEvents.size() != 0) {
                AutopilotLog.debug("start uploadNeedFixEvents");
                JsonObject assetUsers = ConfigManager.getInstance().getAllTopics();
                // First pass: collects config topics whose topic_type is life_time, under their
                // config keys, along with the case_id of each one that has it. A topic that is not
                // an object or lacks topic_type throws and is only logged, so that topic is
                // skipped.
                JsonObject assetLifeTimes = new JsonObject();
                JsonArray allTopics = new JsonArray();
                if (assetUsers != null) {
                    for (Map.Entry<String, JsonElement> entry : assetUsers.entrySet()) {
                        try {
                            JsonObject topicJson = entry.getValue().getAsJsonObject();
                            if (TextUtils.equals("life_time", topicJson.get("topic_type").getAsString())) {
                                assetLifeTimes.add(entry.getKey(), entry.getValue());
                                if (topicJson.has("case_id")) {
                                    String topicId = topicJson.get("topic_id").getAsString();
                                    if (!TextUtils.isEmpty(topicId)) {
                                        //使用lifeTime提前log分桶case
                                        AutopilotLog.debug("log LifeTimeTopic:" + topicId + " case_id:" + topicJson.get("case_id").getAsString() + " on testing, ");
                                        // Tracked for each life_time topic that has a case_id and
                                        // a non-empty topic_id, every time this repair runs.
                                        EventTracker.getInstance().trackTopicEvent(topicId, "test", null, null);
                                    }
                                    allTopics.add(topicJson.get("case_id"));
                                }
                            }
                        } catch (Exception e) {
                            AutopilotLog.error("err:" + e.getMessage());
                        }
                    }
                }

                // Second pass: rewrites each record's JSON in memory before upload.
                for (EventRecord record : fixEvents) {
                    JsonObject jsonObject = new JsonParser().parse(record.eventJson).getAsJsonObject();
                    // Moves the event time back by the stored session duration. For example, a
                    // timestamp of 100000 with a session duration of 4000 becomes 96000.
                    jsonObject.addProperty("timestamp", record.timestamp - AutopilotPrefs.getSessionDuration());
                    try {
                        // If data has topic_type life_time, the event gets case_id and variations
                        // copied from the config topic found by its topic_id. Other topic types
                        // are left unchanged. A missing data field or a topic_id not in
                        // assetLifeTimes throws and is logged, leaving only the timestamp shift
                        // and the flag removal.
                        JsonObject dataObject = jsonObject.get("data").getAsJsonObject();
                        if (dataObject != null) {
                            if (dataObject.has("topic_type")) {
                                //找到相关LifeTime数据，补全所有case_id字段
                                if (TextUtils.equals("life_time", jsonObject.get("data").getAsJsonObject().get("topic_type").getAsString())) {
                                    String topicId = dataObject.get("topic_id").getAsString();
                                    JsonElement existModel = assetLifeTimes.get(topicId);
                                    JsonObject existModelObj = existModel.getAsJsonObject();
                                    if (existModelObj != null) {
                                        if (existModelObj.has("case_id")) {
                                            dataObject.add("case_id", existModelObj.get("case_id"));
                                        }
                                        if (existModelObj.has("variations")) {
                                            dataObject.add("variations", existModelObj.get("variations"));
                                        }
                                    }
                                }
                            } else {
                                // Every such record gets the same array of collected case ids,
                                // which is empty if no life_time topic had one.
                                dataObject.add("cases", allTopics);
                            }
                        }
                    } catch (Exception e) {
                        AutopilotLog.error("err:" + e.getMessage());
                    }
                    // With the flag removed, the rewritten JSON no longer marks the event for
                    // repair.
                    jsonObject.remove("needToFix");
                    record.eventJson = jsonObject.toString();
                }
                AutopilotLog.info("fix finished dispatchUpload");
                // Repaired records go through the same batching and in-flight tracking as ordinary
                // uploads.
                dispatchUpload(fixEvents);
            }
        }
    }

    /**
     * dataJson is the device block shared by every batch in one dispatch, and each call overwrites
     * its events array. The JSON is copied into an org.json object at once, so each request
     * carries a snapshot of its own batch only.
     */
    private void uploadBatch(JsonObject dataJson, final List<EventRecord> batch) {
        AutopilotLog.info("Upload event url:" + ConfigManager.getInstance().getSubmitUrl());
        // With no submit URL nothing is sent, and the batch leaves pendingEvents so a later upload can pick it up again.
        if (TextUtils.isEmpty(ConfigManager.getInstance().getSubmitUrl())) {
            AutopilotLog.debug("getRemoteUploadUrl is Empty:" + ConfigManager.getInstance().getSubmitUrl());
            pendingEvents.removeAll(batch);
        } else {
            JsonArray events = new JsonArray();
            for (EventRecord record : batch) {
                events.add(new JsonParser().parse(record.eventJson).getAsJsonObject());
            }
            dataJson.add("events", events);
            JSONObject jsonEvents = null;
            try {
                jsonEvents = new JSONObject(dataJson.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (AutopilotLog.verboseEnabled) {
                AutopilotLog.debug("EventMgr.upload Json:" + EventJsonUtils.formatJson(dataJson.toString()));
            }
            ServiceRequest request = new ServiceRequest(ConfigManager.getInstance().getSubmitUrl(),
                    HttpMethod.POST, jsonEvents);
            request.setListener(new ServiceRequest.ResponseListener() {

                @Override
                public void onSuccess(JsonObject bodyJson) {
                    //delete batch record
                    AutopilotLog.info("EventMgr.uploadEvents onConnectionSuccess!");
                    if (AutopilotLog.verboseEnabled) {
                        AutopilotLog.debug("uploadEvents bodyJson:" + EventJsonUtils.formatJson(bodyJson));
                    }
                    eventStore.deleteEvents(batch);
                    pendingEvents.removeAll(batch);
                }

                @Override
                public void onFailure(ErrorInfo error) {
                    // Failure codes from 201 to 299 still count as delivered, so those records are
                    // deleted; any other code keeps them in the store. Either way, the batch
                    // leaves pendingEvents so a later pass can send what remains.
                    if (error.getCode() > 200 && error.getCode() < 300) {
                        eventStore.deleteEvents(batch);
                    }
                    pendingEvents.removeAll(batch);
                    AutopilotLog.debug("EventMgr.onConnectionFailed:" + error);
                }
            });
            // The request runs on the dispatcher, so this returns before any response arrives.
            executor.submit(request);
        }
    }

    /**
     * The parameter shadows the field. Records are added to the field first, so they count as in
     * flight before any request is made. If building the device block throws, nothing is uploaded.
     * For example, 45 records go out as batches of 20, 20 and 5.
     */
    private void dispatchUpload(List<EventRecord> pendingEvents) {
        if (pendingEvents.size() != 0) {
            this.pendingEvents.addAll(pendingEvents);
            JsonObject deviceJson;
            try {
                deviceJson = EventJsonUtils.buildDeviceInfo(context);
            } catch (Exception e) {
                AutopilotLog.debug("EventMgr.err:" + e.getMessage());
                return;
            }

            // upload in batches of 20 events
            List<EventRecord> batch = new ArrayList<>();
            for (EventRecord event : pendingEvents) {
                batch.add(event);
                if (batch.size() >= 20) {
                    uploadBatch(deviceJson, batch);
                    batch = new ArrayList<>();
                }
            }

            if (batch.size() > 0) {
                uploadBatch(deviceJson, batch);
            }
        }
    }

    public void postEvent(JsonObject jsonObject) {
        // Only enqueues the event. The insert and the upload happen later on the upload thread.
        handler.sendMessage(handler.obtainMessage(1, jsonObject));
    }

}

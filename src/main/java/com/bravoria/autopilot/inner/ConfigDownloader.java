/*
 * Downloads the remote autopilot configuration on a dedicated worker thread and delivers the
 * outcome on the looper captured at fetch time. fetch() claims the downloading flag, stores the
 * callback and then either waits for the publisher-data notification or queues message 1 at once.
 * The worker builds a request of device info plus the known topics, POSTs it to ConfigManager's
 * get URL and reports through notifyConfigLoaded or notifyError. The downloading AtomicBoolean
 * keeps at most one fetch in flight and lets only the first of success, failure or cancel deliver
 * anything.
 */
package com.bravoria.autopilot.inner;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.bravoria.autopilot.inner.connection.ServiceRequest;
import com.bravoria.autopilot.util.AutopilotLog;
import com.bravoria.autopilot.util.AutopilotPrefs;
import com.bravoria.autopilot.util.AutopilotUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tormerio.commons.connection.http.request.HttpMethod;
import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.notification.NotificationObserver;
import com.tormerio.commons.utils.DataBundle;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.vallara.common.analytics.publisher.PublisherDataManager;
import net.vallara.common.utils.ErrorInfo;

import org.json.JSONObject;

/**
 * Internal class to fetch values from server.
 */
class ConfigDownloader {

    /**
     * Both methods run on postHandler's looper, not on the worker thread.
     */
    interface DownloadCallback {
        void onSuccess(JsonObject json);

        void onFailure(ErrorInfo error);
    }

    private Context appContext;
    /**
     * Backed by the "uploadThread" HandlerThread started in the constructor; message 1 runs
     * downloadConfig there.
     */
    private Handler workHandler;
    /**
     * Replaced on every fetch from AutopilotUtils.ensureLooperHandler(null), before any work is
     * queued.
     */
    private Handler postHandler;
    private DownloadCallback callback;

    /**
     * True from a successful fetch claim until the first success, error or cancel clears it.
     */
    private AtomicBoolean downloading = new AtomicBoolean(false);
    /**
     * Holds the latest request so cancel() can stop it.
     */
    private ServiceRequest request = null;

    ConfigDownloader(Context context) {
        appContext = context.getApplicationContext();

        HandlerThread workThread = new HandlerThread("uploadThread");
        workThread.start();
        workHandler = new Handler(workThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    // 1: start the download
                    case 1:
                        downloadConfig();
                        break;
                }
                return false;
            }
        });
    }

    private void notifyConfigLoaded(final JsonObject config, final boolean isInitial) {
        // Clearing the flag atomically means a result arriving after cancel() or after an earlier
        // outcome is dropped, so the callback fires at most once per fetch.
        if (downloading.compareAndSet(true, false)) {
            postHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onSuccess(config);
                        // Once initial state is settled, it is marked initialized.
                        // Completion is announced in-process and by broadcast.
                        if (isInitial) {
                            // Once this is marked, later downloads compute needUpdateInitialState
                            // as false, so the completion notification and broadcast go out at
                            // most once.
                            AutopilotPrefs.markInitialized();
                            AutopilotLog.debug("ACB_AUTOPILOT_USER_INIT_COMPLETE");
                            NotificationCenter.sendNotification("com.bravoria.autopilot.USER_INIT_COMPLETE");
                            try {
                                Intent intent = new Intent("com.bravoria.autopilot.USER_INIT_COMPLETE");
                                // FLAG_RECEIVER_FOREGROUND is set only from API 16.
                                if (Build.VERSION.SDK_INT >= 16) {
                                    intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
                                }
                                // setPackage limits delivery to receivers inside this app.
                                intent.setPackage(appContext.getPackageName());
                                appContext.sendBroadcast(intent);
                                AutopilotLog.verbose("ConfigMgr.sendBroadcast:--------------->ACB_AUTOPILOT_USER_INIT_COMPLETE thread:" + Thread.currentThread().getName());
                            } catch (Exception err) {
                                AutopilotLog.info("ConfigMgr.exception:" + err.getMessage());
                            }
                        }
                    }
                }
            });

        }
    }

    private void notifyError(final ErrorInfo error) {
        if (downloading.compareAndSet(true, false)) {
            postHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onFailure(error);
                    }
                }
            });
        }
    }

    private void downloadConfig() {
        AutopilotLog.verbose("downloadConfig url:" + ConfigManager.getInstance().getGetUrl());
        // An empty URL is reported with code 0; the other failures in this class use -1.
        if (TextUtils.isEmpty(ConfigManager.getInstance().getGetUrl())) {
            AutopilotLog.info("getRemoteDownloadUrl is Empty:" + ConfigManager.getInstance().getGetUrl());
            notifyError(new ErrorInfo(0, "RemoteDownloadUrl is Empty"));
            return;
        }
        JSONObject jsonObj;
        try {
            // The Gson object is round-tripped through its string form because ServiceRequest is
            // built from an org.json JSONObject.
            String jsonString = createRequestJson().toString();
            jsonObj = new JSONObject(jsonString);
        } catch (Exception e) {
            AutopilotLog.info("ConfigMgr.err:" + e.getMessage());
            notifyError(new ErrorInfo(-1, "createServerApiRequestJson err:" + e.getMessage()));
            return;
        }

        if (AutopilotLog.jsonFormatEnabled) {
            AutopilotLog.info("DownloadConfig request Json:" + EventJsonUtils.formatJson(jsonObj));
        }

        final PublisherDataManager.PublisherData publisherData = PublisherDataManager.getPublisherData(appContext);
        // True only before initialization and when publisher data is non-default or at least two
        // earlier downloads returned data. Example with default publisher data: downloads 1 and 2
        // see counts 0 and 1 and give false, while download 3 sees 2 and gives true.
        final boolean needUpdateInitialState = !AutopilotPrefs.hasInitialized()
                && (!publisherData.isDefault() || AutopilotPrefs.getConnectedServerCount() >= 2 );
        AutopilotLog.info(" needUpdateInitialState:" + needUpdateInitialState +
                " PrefsUtils.hasInitialized():" + AutopilotPrefs.hasInitialized() +
                " publisherData.isDefault():" + publisherData.isDefault() +
                " PrefsUtils.hasGotDataFromServerCount():" + AutopilotPrefs.getConnectedServerCount());
        request = new ServiceRequest(ConfigManager.getInstance().getGetUrl(), HttpMethod.POST, jsonObj);
        request.setListener(new ServiceRequest.ResponseListener() {
            @Override
            public void onSuccess(JsonObject json) {
                AutopilotLog.verbose("Download task onConnectionSuccess! needUpdateInitialState:" + needUpdateInitialState);
                try {
                    if (AutopilotLog.jsonFormatEnabled) {
                        AutopilotLog.info("Download task bodyJson:" + EventJsonUtils.formatJson(json));
                    }
                    // getAsJsonObject returns null for a missing "data" key and throws when it is
                    // not an object; the catch below turns that into an error.
                    JsonObject data = json.getAsJsonObject("data");
                    if (data == null) {
                        notifyError(new ErrorInfo(-1, "no data"));
                        return;
                    }
                    // Only responses carrying a data object count toward the connected-server
                    // total used above.
                    AutopilotPrefs.incrementConnectedServerCount();
                    notifyConfigLoaded(data, needUpdateInitialState);
                } catch (Exception err) {
                    err.printStackTrace();
                    notifyError(new ErrorInfo(-1, "parse response err:" + err.getMessage()));
                }

            }

            @Override
            public void onFailure(ErrorInfo error) {
                notifyError(error);
            }

        });
        request.start();
    }

    /**
     * Builds device info plus "capacity", listing every topic_id, and "scene", mapping topic_id to
     * case_id where one exists. Example: topics {a:{topic_id:"t1",case_id:3}, b:{topic_id:"t2"}}
     * give capacity ["t1","t2"] and scene {"t1":3}.
     */
    private JsonObject createRequestJson() {
        JsonObject requestJson = EventJsonUtils.buildDeviceInfo(appContext);
        JsonArray capacities = new JsonArray();
        JsonObject scene_topics = new JsonObject();

        JsonObject allTopics = ConfigManager.getInstance().getAllTopics();
        if (allTopics != null) {
            for (Map.Entry<String, JsonElement> elemt : allTopics.entrySet()) {
                try {
                    JsonObject obj = elemt.getValue().getAsJsonObject();
                    capacities.add(obj.get("topic_id").getAsString());
                    if (obj.has("case_id")) {
                        scene_topics.add(obj.get("topic_id").getAsString(), obj.get("case_id"));
                    }
                } catch (Exception e) {
                    // A topic that is not an object or lacks topic_id is logged and skipped, and
                    // the rest are still sent.
                    AutopilotLog.error("err:" + e.getMessage());
                }
            }
        }

        requestJson.add("capacity", capacities);
        requestJson.add("scene", scene_topics);
        return requestJson;
    }

    public void cancel() {
        // Cancels only while a download is in flight. The flag is cleared first, so a download
        // still waiting for publisher data will run later but its result is dropped.
        if (downloading.compareAndSet(true, false) && request != null) {
            request.cancel();
        }
    }

    public void fetch(DownloadCallback callback) {
        // A fetch made while another is in flight is ignored, and its callback is never stored or
        // called.
        if (downloading.compareAndSet(false, true)) {
            postHandler = AutopilotUtils.ensureLooperHandler(null);
            this.callback = callback;

            AutopilotLog.trace("Prepare to Download ---------------------- >>>>>>>>>>>>>>");
            boolean isSuccess = PublishDataFetcher.getInstance().requestPublishData();

            // When requestPublishData returns true, the download waits for the first
            // APPSFLYER_DATA_FETCH_FINISHED notification; otherwise it is queued immediately.
            if (isSuccess) {
                NotificationCenter.addObserver("com.bravoria.autopilot.APPSFLYER_DATA_FETCH_FINISHED", new NotificationObserver() {
                    @Override
                    public void onReceive(String s, DataBundle privateData) {
                        AutopilotLog.verbose("get publisherData ----> APPSFLYER_DATA_FETCH_FINISHED");

                        workHandler.sendMessage(workHandler.obtainMessage(1));
                        NotificationCenter.removeObserver(this);
                    }
                });
            } else {
                workHandler.sendMessage(workHandler.obtainMessage(1));
            }
        }
    }
}

/*
 * Keeps the autopilot configuration as one Gson tree, pilotConfig, persisted to last_config.json
 * in the app's files directory, and serves topics, variations, event lists, ids and URLs from it.
 * The first access to the singleton builds that tree by merging the saved file with the bundled
 * asset that libAutoPilot.ConfigFile names. refreshRemotePilotConfig later downloads remote
 * settings on ConfigThread, merges them into known topics, rewrites the file and announces the end
 * of each fetch. EventTracker reads this class for topic and app-event data, and getTopicConfig
 * calls back into EventTracker for one-time topics. Writers take the shared lock; the readers
 * shown do not.
 */
package com.bravoria.autopilot.inner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.bravoria.autopilot.util.AutopilotLog;
import com.bravoria.autopilot.util.AutopilotPrefs;
import com.bravoria.autopilot.util.AutopilotUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tormerio.app.framework.ActivityTracker;
import com.tormerio.app.framework.HSApplication;
import net.vallara.common.utils.AppVersionUtils;
import net.vallara.common.config.ConfigStore;
import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.utils.Logger;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

/**
 * Package-private singleton, created lazily through ConfigHolder so the constructor's thread
 * start, file checks and merge run once, on the first getInstance call.
 */
class ConfigManager {
    /**
     * Static but assigned in the constructor, so it stays empty until the singleton exists; every
     * write goes to this single path.
     */
    private static String configFilePath = "";
    /**
     * Guards the structural merges of pilotConfig in the update and upgrade methods.
     */
    private final Object lock = new Object();
    /**
     * Bound to the looper of ConfigThread, so the downloads posted by refreshRemotePilotConfig run
     * one at a time off the caller's thread.
     */
    private Handler workHandler;
    private ConfigDownloader configFetcher;
    private Context appContext;
    /**
     * Holds one-time topics after their first lookup so later calls return the same object; reset
     * replaces it with an empty object.
     */
    private JsonObject topicCache = new JsonObject();

    /**
     * Root of the merged config, with keys such as get_url, submit_url, autopilot_name,
     * autopilot_id, topics and app_events.
     */
    private JsonObject pilotConfig = new JsonObject();

    private ConfigManager() {
        AutopilotLog.info("ConfigMgr.start initiating");

        // The thread is started before its looper is read because getLooper only returns once the
        // thread runs.
        HandlerThread handlerThread = new HandlerThread("ConfigThread");
        handlerThread.start();
        workHandler = new Handler(handlerThread.getLooper());

        appContext = HSApplication.getAppContext().getApplicationContext();

        configFetcher = new ConfigDownloader(appContext);
        File configDir = new File(appContext.getFilesDir() + "/autopilot");
        if (!configDir.exists()) {
            configDir.mkdirs();
        }
        // The directory is created first so later writes to this path have a parent.
        configFilePath = appContext.getFilesDir() + "/autopilot/last_config.json";
        boolean isFirstPilotFile = false;
        // A full rebuild is chosen when the saved file is missing or was written for another app
        // version code; for example, a saved version 41 with app version 42 takes the full path.
        if ((!new File(configFilePath).exists()) || (AutopilotPrefs.getConfigVersion() != AppVersionUtils.getVersionCode())) {
            if (AutopilotLog.verbose)
                AutopilotLog.debug("ConfigVersion:" + AutopilotPrefs.getConfigVersion() + " AppVersion:" + AppVersionUtils.getVersionCode() + " " +
                        configFilePath + " exists:" + new File(configFilePath).exists());
            isFirstPilotFile = true;
        }

        if (isFirstPilotFile) {
            // Both branches do nothing unless the app config names a bundled asset, since every
            // merge reads that asset.
            if (!TextUtils.isEmpty(ConfigStore.getStringWithDefault("", new String[]{"libAutoPilot", "ConfigFile"}))) {
                try {
                    // The full path loads the saved file and then merges topics with the asset,
                    // which also records the current version code so the next start takes the
                    // lighter path.
                    pilotConfig = EventJsonUtils.loadJsonFile(configFilePath);
                    upgradePilotConfigFromAsset();
                } catch (Exception e) {
                    AutopilotLog.debug("do upgrade err :" + e.getMessage());
                }
            }
        } else {
            if (!TextUtils.isEmpty(ConfigStore.getStringWithDefault("", new String[]{"libAutoPilot", "ConfigFile"}))) {
                try {
                    // Same version as before: topics keep their saved and remotely updated state,
                    // and only the fields copied by upgradeBasicInfoFromAsset are refreshed.
                    pilotConfig = EventJsonUtils.loadJsonFile(configFilePath);
                    upgradeBasicInfoFromAsset();
                } catch (Exception e) {
                    AutopilotLog.debug("do upgradeBasicInfoFromAsset err :" + e.getMessage());
                }
            }
        }
        AutopilotLog.notice("ConfigMgr.init completed");

        if (AutopilotLog.dumpConfig) {
            AutopilotLog.debug("ConfigMgr.initiated:" + EventJsonUtils.formatJson(pilotConfig));
        }
    }

    public static ConfigManager getInstance() {
        return ConfigHolder.instance;
    }

    /**
     * Locks this object and then the shared lock. Only topics that already exist locally are
     * changed; topics that appear only in the remote JSON are ignored.
     */
    private synchronized void updatePilotConfigFromRemote(final JsonObject pilotRemoteConfig) {
        AutopilotLog.notice("do updatePilotConfigFromRemote");
        // Null, JSON-null or empty input returns before any change or file write.
        if (pilotRemoteConfig == null || pilotRemoteConfig.isJsonNull() || pilotRemoteConfig.size() == 0) {
            return;
        }

        if (pilotConfig == null) {
            pilotConfig = new JsonObject();
        }

        synchronized (lock) {
            // A missing topics key becomes an empty object, so the loop below runs zero times and
            // the file is simply rewritten unchanged.
            JsonObject remoteAllTopics = pilotRemoteConfig.getAsJsonObject("topics");
            if (remoteAllTopics == null) {
                AutopilotLog.warning("remoteAllTopics is null.");
                remoteAllTopics = new JsonObject();
            }
            // If the local config has no topics, this empty object is not attached to pilotConfig
            // and no key can match, so nothing is merged.
            JsonObject lastAllTopics = pilotConfig.getAsJsonObject("topics");
            if (lastAllTopics == null) {
                AutopilotLog.warning("lastAllTopics is null.");
                lastAllTopics = new JsonObject();
            }

            for (Iterator<Map.Entry<String, JsonElement>> it = remoteAllTopics.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, JsonElement> one = it.next();
                // An exception in one topic, such as a non-object value, is logged and skips only
                // that topic.
                if (lastAllTopics.has(one.getKey())) {

                    try {
                        JsonObject topicJson = lastAllTopics.getAsJsonObject(one.getKey());
                        JsonObject remoteTopicJson = one.getValue().getAsJsonObject();
                        if (remoteTopicJson.has("variations")) {
                            JsonObject remoteVariationMap = remoteTopicJson.getAsJsonObject("variations");
                            // Remote variations overwrite same-named local ones and leave the
                            // rest; local {a:1, b:2} plus remote {b:3, c:4} gives {a:1, b:3, c:4}.
                            // An empty remote map keeps the local variations as they are.
                            if (remoteVariationMap != null && remoteVariationMap.size() > 0) {
                                JsonObject localVariations = topicJson.getAsJsonObject("variations");
                                if (localVariations == null) {
                                    localVariations = new JsonObject();
                                }
                                for (Iterator<Map.Entry<String, JsonElement>> iterator = remoteVariationMap.entrySet().iterator(); iterator.hasNext(); ) {
                                    Map.Entry<String, JsonElement> entry = iterator.next();
                                    localVariations.add(entry.getKey(), entry.getValue());
                                }
                                topicJson.add("variations", localVariations);
                            } else {
                                AutopilotLog.warning("remoteVariations is null, ignore ...");
                            }
                        }
                        // case_id always follows the remote side: it is copied when present and
                        // removed locally when the remote topic has none.
                        if (remoteTopicJson.has("case_id")) {
                            topicJson.add("case_id", remoteTopicJson.get("case_id"));
                        } else {
                            topicJson.remove("case_id");
                        }
                        lastAllTopics.add(one.getKey(), topicJson);
                    } catch (Exception e) {
                        AutopilotLog.warning("updatePilotConfigFromRemote err:" + e.getMessage());
                    }
                }
            }
        }
        // Written after the lock is released, while the method still holds the monitor of this
        // object. Objects already held in topicCache are not refreshed by this merge.
        EventJsonUtils.writeJsonFile(pilotConfig, configFilePath);
        AutopilotLog.notice("updatePilotConfigFromRemote succeed.");
        if (AutopilotLog.dumpConfig) {
            AutopilotLog.debug("ConfigMgr.updatePilotConfigFromRemote:" + EventJsonUtils.formatJson(pilotConfig));
        }
    }

    /**
     * Returns null when the topic, its variations map or the named variation is missing, because
     * getAsJsonObject then returns null and the next call throws, which is caught here.
     */
    private JsonObject getVariation(String topicID, String variationName) {
        JsonObject curVariationJson = null;
        try {
            curVariationJson = getTopicConfig(topicID).getAsJsonObject("variations").getAsJsonObject(variationName);
        } catch (Exception e) {
            AutopilotLog.warning("getVariationJson err occur" + ", topicID:" + topicID
                    + " variationName:" + variationName + " msg:" + e.toString());
        }
        return curVariationJson;
    }

    /**
     * Refreshes only get_url, submit_url, autopilot_name, autopilot_id and app_events from the
     * asset, leaving topics untouched, and does not update the stored config version.
     */
    private void upgradeBasicInfoFromAsset() {
        AutopilotLog.notice("upgradeBasicInfoFromAsset !!!");
        // With no loaded config there is nothing to keep, so it falls back to the full merge.
        if (pilotConfig == null) {
            upgradePilotConfigFromAsset();
        } else {
            final JsonObject defaultConfig = EventJsonUtils.loadAssetJson(appContext,
                    ConfigStore.getStringWithDefault("", new String[]{"libAutoPilot", "ConfigFile"}));
            synchronized (lock) {

                // A key missing from the asset keeps the saved value and only logs a warning;
                // autopilot_name is the only key whose absence is not logged.
                if (defaultConfig.has("get_url")) {
                    pilotConfig.add("get_url",
                            defaultConfig.get("get_url"));
                } else {
                    AutopilotLog.warning("libAutoPilot-ConfigFile invalid: no KEY_REMOTE_GET_URL");
                }
                if (defaultConfig.has("submit_url")) {
                    pilotConfig.add("submit_url",
                            defaultConfig.get("submit_url"));
                } else {
                    AutopilotLog.warning("libAutoPilot-ConfigFile invalid: no KEY_REMOTE_SUBMIT_URL");
                }
                if (defaultConfig.has("autopilot_name")) {
                    pilotConfig.add("autopilot_name",
                            defaultConfig.get("autopilot_name"));
                    if (Logger.isDebugMode()) {
                        if (!TextUtils.equals(pilotConfig.get("autopilot_name").getAsString(),
                                defaultConfig.get("autopilot_name").getAsString())) {
                            AutopilotLog.debug("Last autopilot_name:" + pilotConfig.get("autopilot_name") +
                                    " but default autopilot_name:" + defaultConfig.get("autopilot_name"));
                        }
                    }
                }
                if (defaultConfig.has("autopilot_id")) {
                    pilotConfig.add("autopilot_id",
                            defaultConfig.get("autopilot_id"));
                    if (Logger.isDebugMode()) {
                        if (!TextUtils.equals(pilotConfig.get("autopilot_id").getAsString(),
                                defaultConfig.get("autopilot_id").getAsString())) {
                            AutopilotLog.debug("Last autopilot_id:" + pilotConfig.get("autopilot_id") +
                                    " but default autopilot_id:" + defaultConfig.get("autopilot_id"));
                        }
                    }
                } else {
                    AutopilotLog.warning("libAutoPilot-ConfigFile invalid: no KEY_AUTOPILOT_ID");
                }

                // app_events is replaced outright by the asset's array; if the asset has none, the
                // key receives null.
                JsonArray defaultAppEvents = defaultConfig.getAsJsonArray("app_events");
                pilotConfig.add("app_events", defaultAppEvents);
            }

            EventJsonUtils.writeJsonFile(pilotConfig, configFilePath);
            AutopilotLog.notice("upgradeBasicInfoFromAsset succeed!");

            if (AutopilotLog.dumpConfig) {
                AutopilotLog.debug("ConfigMgr upgradeBasicInfoFromAsset:" + EventJsonUtils.formatJson(pilotConfig));
            }
        }
    }

    /**
     * Rebuilds topics from the asset while keeping saved state, copies the basic fields the same
     * way as upgradeBasicInfoFromAsset, persists the result and stores the app's version code.
     */
    private void upgradePilotConfigFromAsset() {
        AutopilotLog.notice("do upgrade !!!");
        if (pilotConfig == null) {
            pilotConfig = new JsonObject();
        }
        // The asset is loaded outside the lock, so the lock covers only changes to pilotConfig.
        final JsonObject defaultConfig = EventJsonUtils.loadAssetJson(appContext,
                ConfigStore.getStringWithDefault("", new String[]{"libAutoPilot", "ConfigFile"}));
        synchronized (lock) {

            if (defaultConfig.has("get_url")) {
                pilotConfig.add("get_url",
                        defaultConfig.get("get_url"));
            } else {
                AutopilotLog.warning("libAutoPilot-ConfigFile invalid: no KEY_REMOTE_GET_URL");
            }
            if (defaultConfig.has("submit_url")) {
                pilotConfig.add("submit_url",
                        defaultConfig.get("submit_url"));
            } else {
                AutopilotLog.warning("libAutoPilot-ConfigFile invalid: no KEY_REMOTE_SUBMIT_URL");
            }
            if (defaultConfig.has("autopilot_name")) {
                pilotConfig.add("autopilot_name",
                        defaultConfig.get("autopilot_name"));
                if (Logger.isDebugMode()) {
                    if (!TextUtils.equals(pilotConfig.get("autopilot_name").getAsString(),
                            defaultConfig.get("autopilot_name").getAsString())) {
                        AutopilotLog.debug("Last autopilot_name:" + pilotConfig.get("autopilot_name") +
                                " but default autopilot_name:" + defaultConfig.get("autopilot_name"));
                    }
                }
            }
            if (defaultConfig.has("autopilot_id")) {
                pilotConfig.add("autopilot_id",
                        defaultConfig.get("autopilot_id"));
                if (Logger.isDebugMode()) {
                    if (!TextUtils.equals(pilotConfig.get("autopilot_id").getAsString(),
                            defaultConfig.get("autopilot_id").getAsString())) {
                        AutopilotLog.debug("Last autopilot_id:" + pilotConfig.get("autopilot_id") +
                                " but default autopilot_id:" + defaultConfig.get("autopilot_id"));
                    }
                }
            } else {
                AutopilotLog.warning("libAutoPilot-ConfigFile invalid: no KEY_AUTOPILOT_ID");
            }
            // The asset decides which topics exist; with no asset topics, every saved topic is
            // dropped.
            JsonObject defaultAllTopics = defaultConfig.getAsJsonObject("topics");
            if (defaultAllTopics == null) {
                AutopilotLog.warning("defaultAllTopics is null.");
                defaultAllTopics = new JsonObject();
            }
            // A missing saved topics object makes every asset topic count as new.
            JsonObject lastAllTopics = pilotConfig.getAsJsonObject("topics");
            if (lastAllTopics == null) {
                lastAllTopics = new JsonObject();
            }

            // Topics missing from the bundled config are dropped; known ones keep their saved state
            JsonObject curAllTopics = new JsonObject();
            for (Iterator<Map.Entry<String, JsonElement>> it = defaultAllTopics.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, JsonElement> one = it.next();
                // A topic only in the asset is copied in whole, with its default events and
                // variations.
                if (!lastAllTopics.has(one.getKey())) {
                    curAllTopics.add(one.getKey(), one.getValue());
                } else {
                    try {
                        JsonObject defaultTopic = one.getValue().getAsJsonObject();
                        JsonObject lastTopic = lastAllTopics.get(one.getKey()).getAsJsonObject();

                        // Asset events are appended to the saved list only when an equal element
                        // is not already there; Gson compares elements by structure, so
                        // {"name":"x"} matches only an identical object.
                        if (defaultTopic.has("events")) {
                            JsonArray defaultEvents = defaultTopic.get("events").getAsJsonArray();
                            JsonArray lastEvents = lastTopic.getAsJsonArray("events");
                            if (lastEvents == null) {
                                lastEvents = new JsonArray();
                                lastTopic.add("events", lastEvents);
                            }
                            if (defaultEvents != null) {
                                for (Iterator<JsonElement> iterator = defaultEvents.iterator(); iterator.hasNext(); ) {
                                    JsonElement event = iterator.next();
                                    if (!lastEvents.contains(event)) {
                                        lastEvents.add(event);
                                    }
                                }
                            }
                        }
                        // Here saved variations win: asset {a:1, c:5} over saved {a:9} gives {a:9,
                        // c:5}, so values changed remotely survive an app update.
                        if (defaultTopic.has("variations")) {
                            JsonObject defaultVariations = defaultTopic.get("variations").getAsJsonObject();
                            JsonObject lastVariations = lastTopic.getAsJsonObject("variations");
                            if (lastVariations == null) {
                                lastVariations = new JsonObject();
                                lastTopic.add("variations", lastVariations);
                            }
                            if (defaultVariations != null) {
                                for (Iterator<Map.Entry<String, JsonElement>> iterator = defaultVariations.entrySet().iterator();
                                     iterator.hasNext(); ) {
                                    Map.Entry<String, JsonElement> p = iterator.next();
                                    if (!lastVariations.has(p.getKey())) {
                                        lastVariations.add(p.getKey(), p.getValue());
                                    }
                                }
                            }
                        }

                        curAllTopics.add(one.getKey(), lastTopic);
                    } catch (Exception e) {
                        // If merging throws, for example when a saved events entry is not an array,
                        // that topic is left out of curAllTopics and is dropped.
                        AutopilotLog.warning("upgradePilotConfigFromAsset err:" + e.getMessage());
                    }
                }
            }
            // The rebuilt map replaces the old one, so saved topics absent from the asset are gone
            // from pilotConfig and, after the write, from the file.
            pilotConfig.add("topics", curAllTopics);

            JsonArray defaultAppEvents = defaultConfig.getAsJsonArray("app_events");
            pilotConfig.add("app_events", defaultAppEvents);
        }

        EventJsonUtils.writeJsonFile(pilotConfig, configFilePath);
        // Recording the version only after the write means a failure before it leaves the full
        // merge to run again on the next start.
        AutopilotPrefs.setConfigVersion(AppVersionUtils.getVersionCode());
        AutopilotLog.notice("upgrade succeed!");

        if (AutopilotLog.dumpConfig) {
            AutopilotLog.debug("ConfigMgr upgradePilotConfigFromAsset:" + EventJsonUtils.formatJson(pilotConfig));
        }
    }

    /**
     * Never returns null: a missing topic yields a new empty object. Cache hits skip the lookup
     * and the one-time tracking below.
     */
    public JsonObject getTopicConfig(String topicID) {
        JsonObject curTopicJson = null;
        if (topicCache.has(topicID)) {
            curTopicJson = topicCache.getAsJsonObject(topicID);
        } else {
            AutopilotLog.debug("topicID:" + topicID);
            try {
                // getAllTopics may return null; the resulting exception is caught and treated like
                // a missing topic.
                curTopicJson = getAllTopics().get(topicID).getAsJsonObject();
            } catch (Exception e) {
                // a missing topic is handled below
            }

            if (curTopicJson == null) {
                AutopilotLog.warning("topicID:" + topicID + " not exist");
                curTopicJson = new JsonObject();
            }
            // one-time topics are reported once and then served from the cache
            if (curTopicJson.get("topic_type") != null) {
                // A one_time topic sends a test event for the topic through EventTracker and is
                // then cached, so until reset the stored object is returned without another event.
                if (TextUtils.equals("one_time", curTopicJson.get("topic_type").getAsString())) {
                    AutopilotLog.debug("topic_type:" + curTopicJson.get("topic_type").getAsString());
                    AutopilotLog.debug("cachedJsonConfig:" + EventJsonUtils.formatJson(topicCache));

                    EventTracker.getInstance().trackTopicEvent(topicID,
                            "test", null, null);
                    topicCache.add(topicID, curTopicJson);
                }
            }
        }
        return curTopicJson;
    }

    /**
     * Returns the variation's value as a string, or null when the topic, variation or value is
     * missing or not convertible.
     */
    String getVariationToTestNow(String topicID, String variationName) {
        String curVariationValue = null;
        try {
            curVariationValue = getVariation(topicID, variationName).get("value").getAsString();
        } catch (Exception e) {
            AutopilotLog.warning("getVariationToTestNow err occur" + ", topicID:" + topicID
                    + " variationName:" + variationName + " msg:" + e.toString());
        }
        return curVariationValue;
    }

    /**
     * Returns null when app_events is absent, and also when it is not an array, because the cast
     * error is caught.
     */
    JsonArray getAppEvents() {
        JsonArray appEvents = null;
        try {
            appEvents = pilotConfig.getAsJsonArray("app_events");
        } catch (Exception e) {
            AutopilotLog.warning("err: app_events is invalid. " + e.getMessage());
        }
        return appEvents;
    }

    /**
     * Prefers the cached copy and otherwise defers to getTopicConfig, so a one_time topic met here
     * for the first time is tracked and cached there; null only if an exception escapes that
     * lookup.
     */
    JsonObject getCachedTopic(String topicID) {
        JsonObject topicJson = null;
        try {
            if (topicCache.has(topicID)) {
                topicJson = topicCache.get(topicID).getAsJsonObject();
            } else {
                topicJson = getTopicConfig(topicID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return topicJson;
    }

    /**
     * Same lookup as getVariationToTestNow, but reads checksum and falls back to an empty string
     * instead of null.
     */
    String getVariationChecksum(String topicID, String variationName) {
        String checksum = "";
        try {
            checksum = getVariation(topicID, variationName).get("checksum").getAsString();
        } catch (Exception e) {
            AutopilotLog.warning("getVariationChecksum err occur" + ", topicID:" + topicID
                    + " variationName:" + variationName + " msg:" + e.toString());
        }
        return checksum;
    }

    /**
     * Returns 0 when autopilot_id is missing or not a number, since the resulting exception is
     * caught.
     */
    int getAutopilotId() {
        int defautAutopilotId = 0;
        try {
            defautAutopilotId = pilotConfig.get("autopilot_id").getAsInt();
        } catch (Exception e) {
            AutopilotLog.warning("err:autopilot_id " + e.getMessage());
        }
        return defautAutopilotId;
    }

    /**
     * The app config's libAutoPilot.get_url, else the autopilot config's get_url; an empty string when the latter
     * is absent.
     */
    String getGetUrl() {
        String getUrl = "";
        try {
            getUrl = ConfigStore.getStringWithDefault(pilotConfig.get("get_url").getAsString(), "libAutoPilot", "get_url");
        } catch (Exception e) {
            AutopilotLog.warning("err:get_url " + e.getMessage());
        }
        return getUrl;
    }

    /**
     * Same lookup as getGetUrl for submit_url; a missing saved submit_url makes get return null
     * and the call throw, which leaves the empty string.
     */
    String getSubmitUrl() {
        String submitUrl = "";
        try {
            submitUrl = ConfigStore.getStringWithDefault(pilotConfig.get("submit_url").getAsString(), "libAutoPilot", "submit_url");
        } catch (Exception e) {
            AutopilotLog.warning("err:submit_url " + e.getMessage());
        }
        return submitUrl;
    }

    /**
     * The session start time is recorded on every call, even when no fetch follows.
     */
    void checkAndRefresh() {
        AutopilotPrefs.setSessionStartMillis(System.currentTimeMillis());
        if (AutopilotLog.verbose)
            AutopilotLog.debug("isNetworkConnected:" + AutopilotUtils.isNetworkConnected());
        if (AutopilotUtils.isNetworkConnected()) {
            refreshRemotePilotConfig();
        } else {

            // wait for connectivity while the session is active
            if (ActivityTracker.getSessionState() == 1) {
                // Without a network, a receiver is registered only while the session state is 1;
                // it refreshes once connectivity returns.
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                HSApplication.getAppContext().registerReceiver(connectivityReceiver, intentFilter);

            }


        }
    }

    /**
     * Stops any running download and drops cached topics, so each one_time topic is looked up and
     * tracked again on its next getTopicConfig.
     */
    void reset() {
        configFetcher.cancel();
        topicCache = new JsonObject();
        AutopilotUtils.triggerGc();
    }

    void refreshRemotePilotConfig() {
        AutopilotLog.info("refreshRemotePilotConfig,HSSessionMgr.isSessionStarted():" + ActivityTracker.isSessionStarted());

        // Posting to ConfigThread keeps the download and the merge off the caller's thread and
        // serialises them with other fetches.
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                configFetcher.fetch(new ConfigDownloader.DownloadCallback() {
                    @Override
                    public void onSuccess(JsonObject remoteJsonConfig) {
                        AutopilotLog.notice("ConfigMgr.downloadTask.onSucceeded" + ", SessionId:"
                                + ActivityTracker.getSessionState());
                        // A successful fetch with a null body is neither merged nor announced.
                        if (remoteJsonConfig != null) {
                            try {
                                // The broadcast follows the merge inside the same try, so an
                                // exception during the merge suppresses the announcement.
                                updatePilotConfigFromRemote(remoteJsonConfig);
                                sendFetchFinishedBroadcast();
                            } catch (Exception e) {
                            }
                        }
                    }

                    @Override
                    public void onFailure(net.vallara.common.utils.ErrorInfo failedError) {
                        AutopilotLog.debug("ConfigMgr.onFailed:" + failedError
                                + " SessionId:" + ActivityTracker.getSessionState());
                        // Failures are announced as well, so listeners learn that a fetch ended
                        // whatever its outcome.
                        sendFetchFinishedBroadcast();

                    }

                    // Announces completion twice: through NotificationCenter in the process, and
                    // as an Intent limited to this app's package by setPackage.
                    private void sendFetchFinishedBroadcast() {
                        NotificationCenter.sendNotification("com.bravoria.autopilot.CONFIG_FETCH_FINISHED");
                        try {
                            Intent intent = new Intent("com.bravoria.autopilot.CONFIG_FETCH_FINISHED");

                            // FLAG_RECEIVER_FOREGROUND exists from API 16 and gives the broadcast
                            // foreground priority.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
                            }
                            intent.setPackage(appContext.getPackageName());

                            appContext.sendBroadcast(intent);
                            AutopilotLog.notice("ConfigMgr.sendBroadcast:--------------->ACB_AUTOPILOT_CONFIG_FETCH_FINISHED thread:"
                                    + Thread.currentThread().getName());
                        } catch (Exception e) {
                            AutopilotLog.debug("ConfigMgr.exception:" + e.getMessage());
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns the topics object of the sanitised config, null when that result has no topics key,
     * and an empty object when the lookup throws.
     */
    JsonObject getAllTopics() {
        JsonObject allTopics = new JsonObject();
        try {
            allTopics = EventJsonUtils.sanitizeObject(pilotConfig).getAsJsonObject("topics");
        } catch (Exception e) {
            AutopilotLog.warning("err:" + e.getMessage());
        }
        return allTopics;
    }

    /**
     * Reacts only to connectivity changes while the session state is 1; once the network is back
     * it unregisters itself first, so a single change triggers a single refresh.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AutopilotLog.debug("broadcastReceiver--------->:" + intent.getAction());
            switch (intent.getAction()) {
                case "android.net.conn.CONNECTIVITY_CHANGE":
                    if (ActivityTracker.getSessionState() == 1) {
                        if (AutopilotUtils.isNetworkConnected()) {
                            try {
                                // Unregistering a receiver that is not registered throws, so the
                                // failure is only printed and the refresh still runs.
                                HSApplication.getAppContext().unregisterReceiver(this);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            refreshRemotePilotConfig();

                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Holder class: instance is created on first access through getInstance, under the JVM's
     * class-initialisation lock.
     */
    private static class ConfigHolder {
        private static final ConfigManager instance = new ConfigManager();
    }
}

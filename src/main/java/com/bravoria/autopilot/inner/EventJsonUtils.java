/*
 * Static JSON helpers for the autopilot event code: they deep-copy Gson trees, build the device
 * and audience block sent with events, read and write JSON files and assets, and pretty-print JSON
 * for logs. sanitizeElement, sanitizeObject and sanitizeArray call each other to copy nested
 * objects and arrays, and they reuse primitive and null leaves. loadAssetJson and loadJsonFile
 * open a stream and pass it to readJson. All three fall back to an empty JsonObject on any
 * failure, so callers get neither null nor an exception from them. formatJson changes its input
 * only when verbose logging is on.
 */
package com.bravoria.autopilot.inner;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.bravoria.autopilot.util.AutopilotLog;
import com.bravoria.autopilot.util.AutopilotPrefs;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.tormerio.app.framework.HSApplication;
import net.vallara.common.utils.AppVersionUtils;
import com.tormerio.app.push.PushFacade;
import com.tormerio.commons.location.RegionManager;
import com.tormerio.commons.utils.DeviceUtils;
import net.vallara.common.analytics.attribution.AttributionManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class EventJsonUtils {

    /**
     * Returns a new array with a deep copy of each element, in the same order. An empty input
     * gives a new empty array, and the input is not modified.
     */
    public static JsonArray sanitizeArray(JsonArray array) {
        JsonArray copy = new JsonArray();
        for (JsonElement element : array) {
            copy.add(sanitizeElement(element));
        }
        return copy;
    }

    /**
     * Primitives and JsonNull are returned as the same instance rather than copied. Objects and
     * arrays recurse, so every container in the result is new. Any other JsonElement subtype
     * reaches the exception branch.
     */
    public static JsonElement sanitizeElement(JsonElement element) {
        if (element.isJsonPrimitive() || element.isJsonNull()) {
            return element;
        } else if (element.isJsonObject()) {
            return sanitizeObject(element.getAsJsonObject());
        } else if (element.isJsonArray()) {
            return sanitizeArray(element.getAsJsonArray());
        } else {
            throw new UnsupportedOperationException("Unsupported element: " + element);
        }
    }

    /**
     * Builds the header shared by uploads: top-level autopilot_id, device_id and device_token,
     * plus a nested audience object with app, OS, region and attribution fields. An empty
     * installation id is only logged, and device_id is still written with whatever value the
     * second call returns.
     */
    public static JsonObject buildDeviceInfo(Context context) {

        String deviceId = HSApplication.getInstallationUuid();
        if (TextUtils.isEmpty(deviceId)) {
            AutopilotLog.error("deviceID invalid: " + deviceId);
        }
        JsonObject deviceInfo = new JsonObject();
        deviceInfo.addProperty("autopilot_id", ConfigManager.getInstance().getAutopilotId());
        deviceInfo.addProperty("device_id", HSApplication.getInstallationUuid());
        deviceInfo.addProperty("device_token", PushFacade.getPushSummary());

        JsonObject audienceJson = new JsonObject();
        // A user counts as new until the initial state is settled.
        audienceJson.addProperty("new_initial_user", !AutopilotPrefs.hasInitialized());
        audienceJson.addProperty("bundle_id", context.getPackageName());
        audienceJson.addProperty("app_id", HSApplication.getAppId());
        audienceJson.addProperty("os_version", Build.VERSION.RELEASE);
        audienceJson.addProperty("app_version", AppVersionUtils.getVersionName());
        audienceJson.addProperty("region", RegionManager.getInstance().getRegion());
        // This is the raw UTC offset in seconds, without daylight saving. For example, UTC+8 gives
        // 28800000 ms / 1000 = 28800, and UTC-5 gives -18000.
        audienceJson.addProperty("time_zone", TimeZone.getDefault().getRawOffset() / 1000);
        audienceJson.addProperty("platform", "android");
        audienceJson.addProperty("device_type", "Phone");
        audienceJson.addProperty("device_brand", Build.BRAND);
        audienceJson.addProperty("device_model", DeviceUtils.getDeviceModel());
        AttributionManager.AttributionData attributionData = AttributionManager.getAttributionData(context);
        audienceJson.addProperty("download_channel", attributionData.getDownloadChannel());
        audienceJson.addProperty("ua_gender", attributionData.getGender().name());
        // Age fields are optional. Empty or "unknown" ranges add nothing, and a parse failure is
        // caught so the rest of the audience block is still built. "65+" gives ua_age_min 65 only,
        // "18-24" gives ua_age_min 18 and ua_age_max 24, and a value with neither sign adds no age
        // fields.
        try {
            if (!TextUtils.isEmpty(attributionData.getAgeRange())) {
                if (!attributionData.getAgeRange().toLowerCase().equalsIgnoreCase("unknown")) {
                    String uaAge = attributionData.getAgeRange();
                    // AgeRange: 18-24 or 65+
                    AutopilotLog.debug("uaAge:" + uaAge);
                    if (uaAge.contains("+")) {
                        audienceJson.addProperty("ua_age_min", Integer.parseInt(uaAge.trim().replace("+", "")));
                    } else if (uaAge.contains("-")) {
                        String[] uaArray = uaAge.split("-");
                        audienceJson.addProperty("ua_age_min", Integer.parseInt(uaArray[0]));
                        audienceJson.addProperty("ua_age_max", Integer.parseInt(uaArray[1]));
                    }
                }
            }
        } catch (Exception e) {
            AutopilotLog.debug("uaAge parse err:" + e.getMessage());
        }
        audienceJson.addProperty("af_status", attributionData.getStatus().name());
        audienceJson.addProperty("media_source", attributionData.getMediaSource());
        audienceJson.addProperty("campaign", attributionData.getCampaign());
        audienceJson.addProperty("campaign_id", attributionData.getCampaignId());

        deviceInfo.add("audience", audienceJson);
        return deviceInfo;
    }

    /**
     * Reads a JSON object from the app's bundled assets. An empty path, a missing asset or
     * unparsable content each return an empty JsonObject, so callers cannot tell an absent asset
     * from an empty one.
     */
    public static JsonObject loadAssetJson(Context context, String filePath) {
        JsonObject json = new JsonObject();
        if (!TextUtils.isEmpty(filePath)) {
            InputStream is = null;
            try {
                is = context.getAssets().open(filePath);
                json = readJson(is);
            } catch (Exception e) {
                AutopilotLog.debug("err:" + e.getMessage());
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        //ignore
                    }
                }
            }
        }
        return json;
    }

    /**
     * Parses the whole stream as UTF-8 and casts the root to JsonObject. A root that is an array
     * or a primitive fails the cast and, like a syntax error, is logged and becomes an empty
     * object. Closing the JsonReader also closes the reader and stream it wraps.
     */
    private static JsonObject readJson(InputStream is) {
        JsonObject fileJson = new JsonObject();
        JsonReader jsonReader = null;
        try {
            jsonReader = new JsonReader(new InputStreamReader(is, "utf-8"));
            fileJson = (JsonObject) new JsonParser().parse(jsonReader);
        } catch (Exception e) {
            AutopilotLog.debug("ERR:" + e.getMessage());
        } finally {
            try {
                if (jsonReader != null) {
                    jsonReader.close();
                }
            } catch (Exception e) {
                //ignore
            }
        }
        return fileJson;
    }

    /**
     * A null object is rendered as the literal text "null" rather than throwing.
     */
    public static String formatJson(JsonObject json) {
        return json == null ? "null" : formatJson(json.toString());
    }

    /**
     * Pretty-prints only when verbose logging is enabled and otherwise returns the string
     * unchanged, so the parsing cost is paid only when the text will be logged. With verbose
     * logging on, text the parser rejects throws from here.
     */
    public static String formatJson(String jsonStr) {
        String result = jsonStr;
        if (AutopilotLog.verboseEnabled) {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            JsonParser parser = new JsonParser();
            result = gson.toJson(parser.parse(jsonStr));
        }

        return result;
    }

    public static String formatJson(JSONObject json) {
        return json == null ? "null" : formatJson(json.toString());
    }

    /**
     * Same contract as loadAssetJson but for a filesystem path: an empty path, a missing file or
     * bad content gives an empty JsonObject.
     */
    public static JsonObject loadJsonFile(String filePath) {
        JsonObject fileJson = new JsonObject();
        if (!TextUtils.isEmpty(filePath)) {
            InputStream is = null;
            try {
                is = new FileInputStream(filePath);
                fileJson = readJson(is);
            } catch (Exception e) {
                AutopilotLog.debug("err:" + e.getMessage());
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        //ignore
                    }
                }
            }
        }

        return fileJson;
    }

    /**
     * Serializes the object compactly to the path and replaces any existing file. Failures are
     * logged and swallowed, so the caller gets no signal that the write did not happen. The writer
     * is flushed before the stream so that buffered characters reach the file.
     */
    public static void writeJsonFile(JsonObject json, String filePath) {
        OutputStream os = null;
        JsonWriter jsonWriter = null;
        try {
            os = new FileOutputStream(filePath);
            jsonWriter = new JsonWriter(new OutputStreamWriter(os));
            new Gson().toJson(json, jsonWriter);
            jsonWriter.flush();
            os.flush();
            AutopilotLog.debug("saved ---------->" + filePath);
        } catch (Exception e) {
            AutopilotLog.debug("err:" + e.getMessage());
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            if (jsonWriter != null) {
                try {
                    jsonWriter.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Deep-copies the object with the same keys in insertion order, copying each value through
     * sanitizeElement.
     */
    public static JsonObject sanitizeObject(JsonObject object) {
        JsonObject copy = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            copy.add(entry.getKey(), sanitizeElement(entry.getValue()));
        }
        return copy;
    }

}

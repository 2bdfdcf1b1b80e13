/*
 * Runs one JSON HTTP call as a task group and turns its outcome into success or failure of that
 * group. The constructor configures the connection from the libAutoPilot Connection config:
 * signature keys are set when both values are present, and encryption is set when both key and key
 * version are present. It also registers listeners that turn received bytes into progress between
 * 0 and 1, and that turn a finished response into succeed or fail from its meta.code. execute
 * starts the call asynchronously, cancel stops both the group and the connection, and
 * ServiceRequest reads the body back through request after success.
 */
package com.bravoria.autopilot.inner.connection;

import android.text.TextUtils;

import com.bravoria.autopilot.util.AutopilotPrefs;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.vallara.common.config.ConfigStore;
import com.tormerio.commons.connection.HttpConnection;
import com.tormerio.commons.connection.JsonHttpConnection;
import com.tormerio.commons.connection.http.HttpRequest;
import com.tormerio.commons.utils.Logger;
import net.vallara.common.utils.ErrorInfo;

import net.vallara.common.task.TaskGroup;

import org.json.JSONObject;

class ServiceConnection2 extends TaskGroup {

    /**
     * Captured once from the connection at construction; execute checks it before anything is
     * sent.
     */
    protected final String url;
    protected final JsonHttpConnection request;

    protected ServiceConnection2(JsonHttpConnection request) {
        super();
        this.url = request.getUrl();
        this.request = request;

        String hashAlgorithm = ConfigStore.getString("libAutoPilot", "Connection", "HashKey");
        String hashKey = ConfigStore.getString("libAutoPilot", "Connection", "SigKey");
        // Both config values must be non-empty; if either is missing, setSignatureKeys is not
        // called.
        if (!TextUtils.isEmpty(hashAlgorithm) && !TextUtils.isEmpty(hashKey)) {
            this.request.setSignatureKeys(hashAlgorithm, hashKey);
        }

        // Encryption
        String encryptionKey = ConfigStore.getString("libAutoPilot", "Connection", "EncryptionKey");
        String encryptionKeyVersion = ConfigStore.getString("libAutoPilot", "Connection", "EncryptionKeyVersion");
        // Encryption is enabled only together with a key and its version; with either one empty it
        // is not switched on here.
        if (!TextUtils.isEmpty(encryptionKey) && !TextUtils.isEmpty(encryptionKeyVersion)) {
            this.request.setEncryptionKey(encryptionKey, encryptionKeyVersion);
            this.request.setEncryptionEnabled(true);
        }

        // Callbacks
        request.setDataReceivedListener(new HttpConnection.DataReceivedListener() {
            @Override
            public void onDataReceived(HttpConnection req, byte[] chunk, long totalReceived, long totalSize) {
                // Progress is clamped to 0..1: an unknown or zero total size gives 0, a count at
                // or past the total gives 1, and 512 of 2048 bytes gives 0.25.
                float progress;
                if (totalSize <= 0) {
                    progress = 0;
                } else if (totalReceived >= totalSize) {
                    progress = 1.0f;
                } else {
                    progress = (float) totalReceived / (float) totalSize;
                }
                dispatchProgress(progress);
            }
        });
        request.setConnectionFinishedListener(new HttpConnection.ConnectionFinishedListener() {

            @Override
            public void onConnectionFinished(HttpConnection request) {
                // Set before the body is inspected, so it is true for every finished response,
                // whether it ends in succeed or fail.
                finished = true;

                int status = request.getResponseCode();
                // Any parse or type error below, such as a non-JSON body or a data member that is
                // not an object, is caught and fails the group with the HTTP status and the
                // exception message.
                try {
                    if (request.isSucceeded()) {
                        //Check server time
                        JsonParser gson = new JsonParser();
                        String json = request.getBodyString();
                        JsonObject jsonResult = gson.parse(json).getAsJsonObject();
                        JsonObject data = jsonResult.getAsJsonObject("data");
                        if (data != null && data.has("timestamp")) {
                            // The server timestamp is stored before meta is checked, so it is kept
                            // even when meta.code reports an error.
                            long serverTime = data.get("timestamp").getAsLong();
                            AutopilotPrefs.setServerTimeOffset(serverTime);
                        }

                        //Check server response meta
                        JsonObject meta = jsonResult.getAsJsonObject("meta");
                        if (meta != null && meta.has("code")) {
                            int code = meta.get("code").getAsInt();
                            // Success needs both a successful HTTP response and meta.code 200; an
                            // HTTP success whose meta.code is 500 fails with the whole meta object
                            // as the message text.
                            if (code == 200) {
                                succeed();
                            } else {
                                StringBuilder message = new StringBuilder();
                                message.append(meta);
                                fail(new ErrorInfo(status, message.toString()));
                            }
                        } else {
                            fail(new ErrorInfo(status, "no meta.code"));
                        }
                    } else {
                        // An unsuccessful response fails with its status and response message,
                        // without reading the body.
                        fail(new ErrorInfo(status, request.getResponseMessage()));
                    }
                } catch (Exception e) {
                    fail(new ErrorInfo(status, e.getMessage()));
                }
            }

            @Override
            public void onConnectionFailed(HttpConnection request, ErrorInfo e) {
                // Transport failures pass their ErrorInfo through unchanged.
                fail(e);
            }
        });
    }

    ServiceConnection2(String de, HttpRequest.Method fi, JSONObject js) {
        this(new JsonHttpConnection(de, fi, js));
    }


    @Override
    protected void execute() {
        Logger.log(url);
        // An empty url fails at once with 404 and no request is started.
        if (TextUtils.isEmpty(url)) {
            fail(new ErrorInfo(404, "url empty"));
        } else {
            request.startAsync();
        }
    }

    @Override
    protected void cancel() {
        // The group is cancelled first, then the connection that may still be running.
        super.cancel();
        this.request.cancel();
    }

}

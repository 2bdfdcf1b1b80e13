/*
 * Exposes one service call as a public task. It builds a ServiceConnection2 from url, method and
 * JSON body and runs that connection as its group, then relays the group's outcome to listeners.
 * Progress and failure are forwarded as they arrive. On success the response body is parsed again
 * into a JsonObject for the ResponseListener. Cancelling drops both listeners, so no later
 * callback reaches them.
 */
package com.bravoria.autopilot.inner.connection;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tormerio.commons.connection.http.HttpRequest;

import net.vallara.common.task.Task;
import net.vallara.common.utils.ErrorInfo;

import org.json.JSONObject;

public class ServiceRequest extends Task {


    private ResponseListener listener;
    private ProgressListener progressListener;

    public ServiceRequest(String de, HttpRequest.Method fi, JSONObject js) {
        super(new ServiceConnection2(de,fi,js));
    }

    @Override
    public void cancel() {
        super.cancel();
        // With the listeners cleared, any progress, failure or success callback that arrives after
        // cancel finds them null and is skipped.
        this.listener = null;
        this.progressListener = null;
    }

    @Override
    protected void onProgress(float progress) {
        super.onProgress(progress);
        if (progressListener != null) {
            progressListener.onProgress(progress);
        }
    }


    public void setListener(ResponseListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onFail(ErrorInfo error) {
        super.onFail(error);
        if (this.listener != null) {
            this.listener.onFailure(error);
        }
    }

    @Override
    protected void onSucceed() {
        super.onSucceed();
        // The body is re-read from the connection held as the group, since ServiceConnection2 only
        // checks it. If parsing throws, the error is just printed and the listener gets neither
        // onSuccess nor onFailure.
        try {
            if (listener != null) {
                JsonParser gson = new JsonParser();
                String json = ((ServiceConnection2)group).request.getBodyString();
                JsonObject jsonResult =gson.parse(json).getAsJsonObject();
                this.listener.onSuccess(jsonResult);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public interface ResponseListener {
        void onSuccess(JsonObject response);

        void onFailure(ErrorInfo error);

    }

    public interface ProgressListener {
        void onProgress(float progress);
    }
}

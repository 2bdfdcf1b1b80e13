/*
 * Wraps one HttpURLConnection exchange with chained setters, a blocking or worker-thread start,
 * and callbacks routed through deliver(). run() does the whole exchange: it opens and configures
 * the connection, sends the optional body and reads the status. It then streams the body in 8 KB
 * chunks, reporting each chunk and finally the end. Results are kept in fields that the getters
 * read, so they are only meaningful once onFinished or onFailed has been called. cancel() may come
 * from any thread.
 */
package net.vallara.common.http;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.vallara.common.utils.ErrorInfo;

/**
 * One HTTP request over HttpURLConnection. connect() runs it on the calling thread and calls the
 * listeners there; startAsync() runs it on a worker thread and calls the listeners on the Looper of
 * the thread that started it (the main Looper when that thread has none). A response other than 2xx
 * finishes with getError() set; a request that gets no response fails with an ErrorInfo.
 */
public class WebRequest {

    /**
     * Told of each chunk of the response body as it arrives.
     */
    public interface DataReceivedListener {
        /** lastData is the new chunk, current the bytes so far, total the Content-Length (-1 if unknown). */
        void onDataReceived(WebRequest request, byte[] lastData, long current, long total);
    }

    /**
     * Told once at the end: onFinished when a response came back, onFailed when none did.
     */
    public interface FinishedListener {
        /** A response came back; isSucceeded() says whether its code was 2xx. */
        void onFinished(WebRequest request);

        /** No response: connection or read error. */
        void onFailed(WebRequest request, ErrorInfo error);
    }

    // Code of the ErrorInfo given when the request gets no response.
    private static final int ERROR_NO_RESPONSE = -1;

    /**
     * One cached pool shared by all requests. It creates threads as needed and reuses idle ones,
     * so many startAsync calls can each get a thread.
     */
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool();

    private final String url;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String method = "GET";
    private byte[] requestBody;
    private int connectTimeout = 15000;
    private int readTimeout = 30000;

    private DataReceivedListener dataReceivedListener;
    private FinishedListener finishedListener;
    /**
     * Null means deliver() runs callbacks inline. startAsync sets it so callbacks are posted to
     * the starting thread's Looper.
     */
    private Handler handler;
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;

    private int responseCode;
    private String responseMessage;
    private byte[] body;
    private ErrorInfo error;

    /**
     * A GET of the given URL until setMethod() says otherwise.
     */
    public WebRequest(String url) {
        this.url = url;
    }

    /** The URL this request fetches. */
    public String getUrl() {
        return url;
    }

    /** Sets the connect timeout in milliseconds. */
    public WebRequest setConnectTimeout(int millis) {
        connectTimeout = millis;
        return this;
    }

    /** Sets the read timeout in milliseconds. */
    public WebRequest setReadTimeout(int millis) {
        readTimeout = millis;
        return this;
    }

    /** Sets the HTTP method, e.g. "POST". */
    public WebRequest setMethod(String method) {
        this.method = method;
        return this;
    }

    /** Sets a request header. */
    public WebRequest setHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    /** Sets the bytes sent as the request body (none when null). */
    public WebRequest setRequestBody(byte[] requestBody) {
        this.requestBody = requestBody;
        return this;
    }

    /** Sets the listener told of each chunk of the response body. */
    public void setDataReceivedListener(DataReceivedListener listener) {
        dataReceivedListener = listener;
    }

    /** Sets the listener told when the request ends. */
    public void setFinishedListener(FinishedListener listener) {
        finishedListener = listener;
    }

    /**
     * Runs the request on this thread and returns when it has ended; the listeners are called here.
     */
    public void connect() {
        handler = null;
        run();
    }

    /**
     * Runs the request on a worker thread; the listeners are called on this thread's Looper.
     */
    public void startAsync() {
        Looper looper = Looper.myLooper();
        // A background thread without a Looper gets its callbacks on the main thread instead.
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        // The handler is set before the task is queued, so run() on the worker already sees it.
        WORKERS.execute(this::run);
    }

    /**
     * Stops the request; no listener is called after this.
     */
    public void cancel() {
        cancelled = true;
        HttpURLConnection current = connection;
        if (current != null) {
            // The flag is set before disconnecting. Whatever run() reports after the disconnect,
            // such as an IOException from the closed connection, is then dropped by deliver().
            current.disconnect();
        }
    }

    /** True when a response came back with a 2xx code. */
    public boolean isSucceeded() {
        // Before any response the code is 0, so this is false.
        return error == null && responseCode >= 200 && responseCode < 300;
    }

    /** The response code, 0 before a response. */
    public int getResponseCode() {
        return responseCode;
    }

    /** The response's status message, null before a response. */
    public String getResponseMessage() {
        return responseMessage;
    }

    /** The response body, null before the request has finished. */
    public byte[] getBody() {
        return body;
    }

    /** Why the request did not succeed, null while it has not failed. */
    public ErrorInfo getError() {
        return error;
    }

    private void run() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            connection = conn;
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setRequestMethod(method);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            if (requestBody != null) {
                conn.setDoOutput(true);
                // Fixed-length mode sends the body with a Content-Length header instead of
                // buffering it or sending it in chunks.
                conn.setFixedLengthStreamingMode(requestBody.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(requestBody);
                }
            }
            int code = conn.getResponseCode();
            String message = conn.getResponseMessage();
            // getContentLength gives -1 when the header is absent or too large for an int, and
            // that is passed on as total.
            final long total = conn.getContentLength();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            // For codes of 400 and above the body comes from the error stream. That stream can be
            // null when the server sent none, and then the body stays empty.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in != null) {
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        all.write(buffer, 0, n);
                        // A copy is needed because the next read refills buffer while a posted
                        // callback may still be waiting to run.
                        final byte[] chunk = Arrays.copyOf(buffer, n);
                        // The running total, for example 8192 and then 16384 after two full reads,
                        // is captured per chunk for the same reason.
                        final long current = all.size();
                        deliver(() -> {
                            if (dataReceivedListener != null) {
                                dataReceivedListener.onDataReceived(this, chunk, current, total);
                            }
                        });
                    }
                } finally {
                    in.close();
                }
            }
            // Results are stored only after the body is fully read. An IOException partway through
            // the body leaves responseCode at 0 and body null.
            responseCode = code;
            responseMessage = message;
            body = all.toByteArray();
            // Any code outside 200–299, such as 404, sets error with that code and message. The
            // callback is still onFinished, because a response arrived.
            if (code < 200 || code >= 300) {
                error = new ErrorInfo(code, message);
            }
            deliver(() -> {
                if (finishedListener != null) {
                    finishedListener.onFinished(this);
                }
            });
        } catch (IOException e) {
            // The exception text becomes the message. Code -1 keeps it apart from any HTTP status.
            error = new ErrorInfo(ERROR_NO_RESPONSE, String.valueOf(e));
            deliver(() -> {
                if (finishedListener != null) {
                    finishedListener.onFailed(this, error);
                }
            });
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    // Runs the callback on the caller's Looper (or inline for connect()), unless cancelled by then.
    private void deliver(final Runnable callback) {
        // The flag is checked here and again inside the posted task, since cancel() may come
        // between posting and running.
        if (cancelled) {
            return;
        }
        Runnable guarded = () -> {
            if (!cancelled) {
                callback.run();
            }
        };
        if (handler == null) {
            guarded.run();
        } else {
            handler.post(guarded);
        }
    }
}

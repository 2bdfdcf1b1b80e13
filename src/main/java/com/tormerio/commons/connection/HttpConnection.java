/*
 * Wraps a WebRequest and adds encryption and signing of the body when it is sent. The setters only
 * record the body, keys and listeners; startAsync applies them in order: it encrypts first, then
 * signs the bytes that will actually go out, then hands them to the request. All configuration
 * must therefore be done before startAsync. A crypto failure never reaches the network; it is
 * reported through a posted handler, so the failure callback arrives after startAsync returns,
 * just like a network result.
 */
package com.tormerio.commons.connection;

import android.os.Handler;
import android.os.Looper;

import com.tormerio.commons.connection.http.HttpRequest;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.vallara.common.http.WebRequest;
import net.vallara.common.utils.ErrorInfo;

/**
 * An HTTP request of the autopilot library, carried out by a WebRequest, so its listeners are called
 * on the Looper of the thread that started it. With encryption on, the body is sent encrypted with
 * AES/ECB/PKCS5Padding under the UTF-8 bytes of the key (16, 24 or 32 of them), and the header
 * X-Encryption-Key-Version names the key's version. With signature keys set, the header X-Signature
 * holds the lower-case hex of the HMAC (algorithm as named, e.g. HmacSHA256) of the bytes sent.
 */
public class HttpConnection {

    /**
     * Told of each chunk of the response body as it arrives.
     */
    public interface DataReceivedListener {
        /** data is the new chunk, received the bytes so far, total the Content-Length (-1 if unknown). */
        void onDataReceived(HttpConnection connection, byte[] data, long received, long total);
    }

    /**
     * Told once at the end: onConnectionFinished when a response came back, onConnectionFailed when
     * none did.
     */
    public interface ConnectionFinishedListener {
        /** A response came back; isSucceeded() says whether its code was 2xx. */
        void onConnectionFinished(HttpConnection connection);

        /** No response, or the request could not be signed or encrypted. */
        void onConnectionFailed(HttpConnection connection, ErrorInfo error);
    }

    /**
     * Holds the URL, method, headers and response state; the getters of this class read straight
     * from it.
     */
    private final WebRequest request;
    /**
     * Kept apart from the request until startAsync, because encryption and signing must work on
     * the final bytes.
     */
    private byte[] body;
    private String signatureAlgorithm;
    private String signatureKey;
    private String encryptionKey;
    private String encryptionKeyVersion;
    private boolean encryptionEnabled;
    /**
     * Kept here as well as inside the request so that the crypto-failure path can call it and
     * cancel can silence that path.
     */
    private ConnectionFinishedListener finishedListener;

    /**
     * A request to the URL with the given method and no body.
     */
    public HttpConnection(String url, HttpRequest.Method method) {
        // method.name() is the verb sent on the wire, so each enum constant must be spelled as it
        // is sent, for example POST.
        request = new WebRequest(url).setMethod(method.name());
    }

    /** Sets the request body and its Content-Type. */
    protected void setBody(byte[] body, String contentType) {
        this.body = body;
        request.setHeader("Content-Type", contentType);
    }

    /** The URL this connection requests. */
    public String getUrl() {
        return request.getUrl();
    }

    /** Signs the body with the HMAC algorithm of that name (e.g. HmacSHA256) and the key. */
    public void setSignatureKeys(String algorithm, String key) {
        signatureAlgorithm = algorithm;
        signatureKey = key;
    }

    /** Sets the AES key used when encryption is on, and the version name sent with it. */
    public void setEncryptionKey(String key, String version) {
        encryptionKey = key;
        encryptionKeyVersion = version;
    }

    /** Turns encryption of the body on or off. */
    public void setEncryptionEnabled(boolean enabled) {
        encryptionEnabled = enabled;
    }

    /** Sets the listener told of each chunk of the response body. */
    public void setDataReceivedListener(final DataReceivedListener listener) {
        // Adapts the WebRequest callback so the listener receives this HttpConnection rather than
        // the inner request; null clears it.
        request.setDataReceivedListener(listener == null ? null
                : (r, data, received, total) -> listener.onDataReceived(this, data, received, total));
    }

    /** Sets the listener told when the connection ends. */
    public void setConnectionFinishedListener(final ConnectionFinishedListener listener) {
        finishedListener = listener;
        request.setFinishedListener(listener == null ? null : new WebRequest.FinishedListener() {
            @Override
            public void onFinished(WebRequest r) {
                listener.onConnectionFinished(HttpConnection.this);
            }

            @Override
            public void onFailed(WebRequest r, ErrorInfo error) {
                listener.onConnectionFailed(HttpConnection.this, error);
            }
        });
    }

    /** The response code, 0 before a response. */
    public int getResponseCode() {
        return request.getResponseCode();
    }

    /** The response's status message. */
    public String getResponseMessage() {
        return request.getResponseMessage();
    }

    /** True when a response came back with a 2xx code. */
    public boolean isSucceeded() {
        return request.isSucceeded();
    }

    /** The response body as UTF-8 text, null before the connection has finished. */
    public String getBodyString() {
        byte[] bytes = request.getBody();
        // Decoded as UTF-8 whatever charset the response declares.
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Encrypts and signs the body as set, then sends it on a worker thread.
     */
    public void startAsync() {
        // A missing body becomes an empty array so signing still has input: the HMAC of zero bytes
        // is sent, nothing is encrypted and no request body is set.
        byte[] sent = body == null ? new byte[0] : body;
        try {
            // Encryption needs a body, so it is skipped when there is none, even if enabled. The
            // key's UTF-8 length must be 16, 24 or 32 bytes; otherwise init throws
            // InvalidKeyException, which is caught below as a GeneralSecurityException.
            if (encryptionEnabled && body != null) {
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE,
                        new SecretKeySpec(encryptionKey.getBytes(StandardCharsets.UTF_8), "AES"));
                // PKCS5 padding always adds 1 to 16 bytes, so a 20-byte body becomes 32 bytes and
                // a 32-byte body becomes 48.
                sent = cipher.doFinal(sent);
                request.setHeader("X-Encryption-Key-Version", encryptionKeyVersion);
            }
            // Runs after encryption, so the signature covers the ciphertext, which is what the
            // server receives.
            if (signatureAlgorithm != null) {
                Mac mac = Mac.getInstance(signatureAlgorithm);
                mac.init(new SecretKeySpec(signatureKey.getBytes(StandardCharsets.UTF_8), signatureAlgorithm));
                StringBuilder hex = new StringBuilder();
                for (byte b : mac.doFinal(sent)) {
                    // Each byte becomes two lower-case hex digits. A negative byte prints as its
                    // unsigned value, so -1 gives "ff", and an HmacSHA256 signature is 64
                    // characters long.
                    hex.append(String.format("%02x", b));
                }
                request.setHeader("X-Signature", hex.toString());
            }
        } catch (GeneralSecurityException e) {
            final ErrorInfo error = new ErrorInfo(-1, String.valueOf(e));
            // Posts to the caller's looper when it has one, otherwise to the main looper, the same
            // thread on which the request's own listeners are called.
            Looper looper = Looper.myLooper();
            new Handler(looper != null ? looper : Looper.getMainLooper()).post(() -> {
                // Read when the post runs, so a cancel between startAsync and delivery suppresses
                // this callback.
                if (finishedListener != null) {
                    finishedListener.onConnectionFailed(this, error);
                }
            });
            return;
        }
        request.setRequestBody(body == null ? null : sent);
        request.startAsync();
    }

    /** Stops the connection; no listener is called after this. */
    public void cancel() {
        // Clearing finishedListener also stops a pending crypto-failure post from calling back.
        request.cancel();
        finishedListener = null;
    }
}

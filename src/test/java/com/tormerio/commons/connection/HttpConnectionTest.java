/*
 * Checks that a JsonHttpConnection POST reaches a local server as an AES-encrypted, HMAC-signed
 * body and that its answer is delivered on the main looper. The test sets the signature keys, the
 * encryption key with its version and the encryption switch, starts the request, and waits until
 * the listener has logged a result. It then stops the server and rebuilds the plaintext and the
 * signature from the body bytes the server captured, comparing them with the JSON sent and the
 * request headers.
 */
package com.tormerio.commons.connection;

import android.app.Application;
import android.os.Looper;

import com.tormerio.commons.connection.http.request.HttpMethod;

import net.vallara.common.http.LocalServer;
import net.vallara.common.utils.ErrorInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpConnectionTest {
    /**
     * Sixteen ASCII characters make a 16-byte key, which is what the AES decryption below is
     * given.
     */
    private static final String KEY = "0123456789abcdef";

    @Test
    public void jsonPostIsSentEncryptedAndSignedAndTheAnswerComesBackOnTheCallersLooper() throws Exception {
        // The server answers /api with status 200 and a small JSON body.
        LocalServer server = new LocalServer().answer("/api", 200, "{\"meta\":{\"code\":200}}".getBytes("UTF-8"));
        JsonHttpConnection connection = new JsonHttpConnection(server.url("/api"), HttpMethod.POST,
                new JSONObject().put("event", "open"));
        connection.setSignatureKeys("HmacSHA256", "secret");
        // The version string is expected back verbatim in the X-Encryption-Key-Version header.
        connection.setEncryptionKey(KEY, "v1");
        connection.setEncryptionEnabled(true);
        final List<String> log = new ArrayList<>();
        connection.setConnectionFinishedListener(new HttpConnection.ConnectionFinishedListener() {
            @Override
            public void onConnectionFinished(HttpConnection c) {
                // The listener must run on the main looper; the request itself runs
                // asynchronously.
                assertTrue(Looper.getMainLooper().isCurrentThread());
                log.add(c.getResponseCode() + " " + c.getBodyString());
            }

            @Override
            public void onConnectionFailed(HttpConnection c, ErrorInfo error) {
                // A failure is logged rather than thrown, so the assertion on the log below shows
                // it.
                log.add("failed " + error);
            }
        });
        connection.startAsync();
        // Waits until either listener method has written a line.
        LocalServer.await(() -> !log.isEmpty());
        // Stopped only after the answer, so server.body and server.headers hold the finished
        // exchange.
        server.stop();

        // Exactly one success line, made of the response code and the body string.
        assertEquals("[200 {\"meta\":{\"code\":200}}]", log.toString());
        // Decrypting the captured body with AES/ECB/PKCS5Padding and the same key must give back
        // the JSON, which proves the body left encrypted that way.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        assertEquals("{\"event\":\"open\"}", new String(cipher.doFinal(server.body), StandardCharsets.UTF_8));
        assertEquals("v1", server.headers.getFirst("X-Encryption-Key-Version"));
        // The signature is HMAC-SHA256 over the encrypted bytes, not the plaintext, written as
        // lowercase hex with two digits per byte, e.g. byte 0x0a gives "0a", so 32 bytes give 64
        // characters.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("secret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(server.body)) {
            hex.append(String.format("%02x", b));
        }
        assertEquals(hex.toString(), server.headers.getFirst("X-Signature"));
    }
}

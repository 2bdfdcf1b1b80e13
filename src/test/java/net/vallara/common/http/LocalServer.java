/*
 * An HTTP server on the loopback address that answers given paths with fixed bytes, plus await,
 * the polling helper the tests use to wait for asynchronous results. Handlers run on the server's
 * own thread. They publish the last request through volatile fields and an atomic counter, which
 * the test thread then reads.
 */
package net.vallara.common.http;

import android.os.Looper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * A JDK HTTP server on a free port of 127.0.0.1 for the tests: answers a path with given bytes (or
 * echoes the request body) and records what it was sent.
 */
public class LocalServer {
    private final HttpServer server;
    /** Requests received so far. */
    public final AtomicInteger hits = new AtomicInteger();
    /** The last request's headers and body. */
    public volatile Headers headers;
    public volatile byte[] body;

    public LocalServer() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default. With no
        // executor set, requests are handled one at a time on the thread that start creates.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
    }

    /** Answers the path with the code and bytes; null bytes echo the request body. */
    public LocalServer answer(String path, final int code, final byte[] answer) {
        // Registering the same path twice throws IllegalArgumentException, so each path can be
        // answered by only one call.
        server.createContext(path, exchange -> {
            headers = exchange.getRequestHeaders();
            body = readAll(exchange.getRequestBody());
            // Counted before the answer is sent, so once a client has its response the count
            // already includes it.
            hits.incrementAndGet();
            byte[] out = answer != null ? answer : body;
            // A length of -1 means no body, while 0 would mean a chunked body of any length. So an
            // empty answer, such as the tests' 404, sends -1 and writes nothing.
            exchange.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
            // Closing the response stream ends the exchange.
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        return this;
    }

    public String url(String path) {
        // The port is read back from the bound address, since port 0 was asked for.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        // Stops at once, without waiting for exchanges still in progress.
        server.stop(0);
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before any idle. A condition that is already true returns at
        // once, and no posted callback runs.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs the callbacks posted to the main looper on the test thread; the sleep then
            // gives background threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}

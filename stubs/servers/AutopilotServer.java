// Stands in for the autopilot's config and event server (libAutoPilot get_url and submit_url): a JDK HTTP
// server on 127.0.0.1. POST /autopilot/config
// answers with what it holds for the topics named in the request's "capacity"; POST /autopilot/events stores the
// request's "events". A run or test starts it and points libAutoPilot.get_url and submit_url at its URLs.
package servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Autopilot config and event endpoint: holds topics (variations and case_id) and stores the events it is sent.
 */
public final class AutopilotServer {
    private final HttpServer server;
    private final Map<String, JsonObject> topics = new ConcurrentHashMap<>();
    private final List<JsonObject> configRequests = new CopyOnWriteArrayList<>();
    private final List<JsonArray> eventBatches = new CopyOnWriteArrayList<>();

    private AutopilotServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/autopilot/config", exchange -> {
            JsonObject request = readBody(exchange);
            if (request == null) {
                return;
            }
            configRequests.add(request);
            JsonObject answered = new JsonObject();
            if (request.has("capacity")) {
                for (JsonElement id : request.getAsJsonArray("capacity")) {
                    JsonObject topic = topics.get(id.getAsString());
                    if (topic != null) {
                        answered.add(id.getAsString(), topic);
                    }
                }
            }
            JsonObject data = new JsonObject();
            data.addProperty("timestamp", System.currentTimeMillis());
            data.add("topics", answered);
            reply(exchange, 200, data);
        });
        server.createContext("/autopilot/events", exchange -> {
            JsonObject request = readBody(exchange);
            if (request == null) {
                return;
            }
            eventBatches.add(request.has("events") ? request.getAsJsonArray("events") : new JsonArray());
            reply(exchange, 200, new JsonObject());
        });
        server.start();
    }

    /** Starts a server on the port of 127.0.0.1 (0 for a free one). */
    public static AutopilotServer start(int port) throws IOException {
        return new AutopilotServer(port);
    }

    /** The config fetch URL, http://127.0.0.1:port/autopilot/config. */
    public String getConfigUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/autopilot/config";
    }

    /** The event upload URL, http://127.0.0.1:port/autopilot/events. */
    public String getEventsUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/autopilot/events";
    }

    /** Holds the topic's server state, e.g. {"variations":{"name":{"value":2}},"case_id":7}, for later fetches. */
    public void putTopic(String topicId, String topicJson) {
        topics.put(topicId, JsonParser.parseString(topicJson).getAsJsonObject());
    }

    /** The body of each config fetch received so far, oldest first. */
    public List<JsonObject> getConfigRequests() {
        return configRequests;
    }

    /** The "events" of each upload received so far, oldest first. */
    public List<JsonArray> getEventBatches() {
        return eventBatches;
    }

    /** Stops the server. */
    public void stop() {
        server.stop(0);
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                return JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(),
                        StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (RuntimeException e) {
            // answered below as a bad request
        }
        JsonObject meta = new JsonObject();
        meta.addProperty("code", 400);
        JsonObject body = new JsonObject();
        body.add("meta", meta);
        body.add("data", new JsonObject());
        send(exchange, 400, body);
        return null;
    }

    private static void reply(HttpExchange exchange, int code, JsonObject data) throws IOException {
        JsonObject meta = new JsonObject();
        meta.addProperty("code", code);
        JsonObject body = new JsonObject();
        body.add("meta", meta);
        body.add("data", data);
        send(exchange, 200, body);
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

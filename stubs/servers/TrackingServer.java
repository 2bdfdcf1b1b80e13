// Stands in for the install reporter's server (ServerReporter's endpoint, http://api.tracking.example/rao):
// a JDK HTTP server on 127.0.0.1 that records each request it is sent and answers 200 to GET /rao.
// A run or test starts it and points the config key libCommons.Analytics.TrackingUrl at getUrl().
package servers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Install tracking endpoint that records what it is sent.
 */
public final class TrackingServer {
    private final HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    private TrackingServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            boolean known = "GET".equals(exchange.getRequestMethod())
                    && "/rao".equals(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(known ? 200 : 404, -1);
            exchange.close();
        });
        server.start();
    }

    /** Starts a server on the port of 127.0.0.1 (0 for a free one). */
    public static TrackingServer start(int port) throws IOException {
        return new TrackingServer(port);
    }

    /** The endpoint's URL, http://127.0.0.1:port/rao. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/rao";
    }

    /** Each request received so far as "METHOD /path?query", oldest first. */
    public List<String> getRequests() {
        return requests;
    }

    /** Stops the server. */
    public void stop() {
        server.stop(0);
    }
}

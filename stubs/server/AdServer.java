// Stand-in for the ad server, not the real one: a small in-process HTTP server (JDK
// com.sun.net.httpserver) that tests and the example start on a free port of this machine.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET /user-module/v4/getAppIdAdUnitsMap?appId=...: that app's config from config.json beside
 * this file (404 for an unknown app). POST /user-module/v2/saveSDKAdUnitData: the stats record is
 * stored. /rtb/: RtbHandler. start() points the SDK at it through the system property
 * crackle.server.
 */
public final class AdServer {
    private final HttpServer server;
    private final JSONObject apps;
    private final Map<String, AtomicInteger> counts = new ConcurrentHashMap<>();
    /** The bodies POSTed to saveSDKAdUnitData, in order. */
    public final List<JSONObject> stats = new CopyOnWriteArrayList<>();

    private AdServer(String configFile) throws IOException {
        try {
            apps = new JSONObject(new String(Files.readAllBytes(Paths.get(configFile)), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/user-module/", this::handle);
        server.createContext("/rtb/", new RtbHandler());
        server.start();
    }

    public static AdServer start() throws IOException {
        return start("stubs/server/config.json");
    }

    public static AdServer start(String configFile) throws IOException {
        AdServer adServer = new AdServer(configFile);
        System.setProperty("crackle.server", adServer.url());
        return adServer;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** How many requests reached the path. */
    public int count(String path) {
        AtomicInteger n = counts.get(path);
        return n == null ? 0 : n.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        counts.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
        int status = 404;
        String out = "";
        try {
            if (path.endsWith("/getAppIdAdUnitsMap")) {
                JSONObject app = apps.optJSONObject(query(exchange, "appId"));
                if (app != null) {
                    status = 200;
                    out = app.toString();
                }
            } else if (path.endsWith("/saveSDKAdUnitData")) {
                stats.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                status = 200;
                out = "{}";
            }
        } catch (JSONException e) {
            status = 400;
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }
}

// Stand-in for the ad server's RTB path, not the real server: it serves the ads of rtb.json beside
// it and counts tracking pings. AdServer registers it: server.createContext("/rtb/", new RtbHandler()).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST /rtb/v1/ad with {"adUnitId", "floor", ...}: the unit's ad from rtb.json when its price is
 * at or above the floor, else 204 (no fill). GET /rtb/v1/ping/...: 200. Every request is counted
 * by its path.
 */
public final class RtbHandler implements HttpHandler {
    private static final Map<String, AtomicInteger> COUNTS = new ConcurrentHashMap<>();
    private final JSONObject ads;

    public RtbHandler() throws IOException {
        try {
            ads = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/rtb.json")),
                    StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** How many requests reached the path, e.g. "/rtb/v1/ping/imp/s10-i-hi". */
    public static int count(String path) {
        AtomicInteger n = COUNTS.get(path);
        return n == null ? 0 : n.get();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        COUNTS.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
        int status = 404;
        byte[] out = new byte[0];
        try {
            if (path.equals("/rtb/v1/ad")) {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8));
                JSONObject ad = ads.optJSONObject(request.optString("adUnitId"));
                status = 204;
                if (ad != null && ad.getDouble("price") >= request.optDouble("floor", 0)) {
                    status = 200;
                    out = new JSONObject()
                            .put("cpm", ad.getDouble("price"))
                            .put("width", ad.getInt("width"))
                            .put("height", ad.getInt("height"))
                            .put("adType", "html")
                            .put("markup", ad.getString("markup"))
                            .put("impressionUrl", ad.getString("imp"))
                            .put("clickUrl", ad.getString("click"))
                            .put("reward", ad.optJSONObject("reward"))
                            .toString().getBytes(StandardCharsets.UTF_8);
                }
            } else if (path.startsWith("/rtb/v1/ping/")) {
                status = 200;
            }
        } catch (JSONException e) {
            status = 400;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, status == 204 || out.length == 0 ? -1 : out.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(out);
        }
    }
}

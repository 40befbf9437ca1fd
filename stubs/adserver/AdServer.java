package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the ad service's server, which is not rebuilt: serves the ads, layouts and config
 * of ads.json beside it and placeholder images and videos, and records every other call
 * (tracking URLs point at /track/...).
 */
public class AdServer implements HttpHandler {

    static final Path DATA = Paths.get("stubs", "adserver");

    public final List<String> hits = new CopyOnWriteArrayList<>();
    // per placement, where the next answer goes on in its list of ads
    final Map<String, Integer> next = new HashMap<>();
    final Map<String, String> config;
    final Map<String, String> placements;
    final HttpServer server;

    AdServer(int port) throws IOException {
        Map<String, String> data = members(new String(Files.readAllBytes(DATA.resolve("ads.json")), "UTF-8"));
        config = members(data.get("config"));
        placements = members(data.get("placements"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static AdServer start(int port) throws IOException {
        return new AdServer(port);
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], URLDecoder.decode(keyValue.length > 1 ? keyValue[1] : "", "UTF-8"));
        }
        byte[] body = new byte[0];
        int status = 200;
        if (path.equals("/ads") && query.getOrDefault("key", "").isEmpty()) {
            status = 400;
        } else if (path.equals("/ads")) {
            body = answer(query.get("placement"), Integer.parseInt(query.get("count")),
                    "true".equals(query.get("first"))).replace("{server}",
                    "http://" + exchange.getRequestHeaders().getFirst("Host")).getBytes("UTF-8");
        } else if (path.startsWith("/img/") || path.startsWith("/video/")) {
            body = Files.readAllBytes(DATA.resolve(path.startsWith("/img/") ? "placeholder.png" : "placeholder.mp4"));
        } else {
            hits.add(exchange.getRequestURI().toString());
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * count ads of the placement, from the top of its list when first, else after the last one
     * served, with its layout and the config of "general" and the placement.
     */
    synchronized String answer(String placement, int count, boolean first) {
        Map<String, String> data = members(placements.getOrDefault(placement, "{}"));
        List<String> ads = elements(data.getOrDefault("ads", "[]"));
        List<String> served = new ArrayList<>();
        int start = first ? 0 : next.getOrDefault(placement, 0);
        for (int i = 0; i < Math.min(count, ads.size()); i++) {
            served.add(ads.get((start + i) % ads.size()));
        }
        next.put(placement, start + served.size());
        return "{\"ads\":[" + String.join(",", served) + "],\"layout\":" + data.get("layout")
                + ",\"config\":{\"general\":" + config.get("general") + ",\"" + placement + "\":"
                + config.getOrDefault(placement, "{}") + "}}";
    }

    // a JSON object's members, each value as its JSON text
    static Map<String, String> members(String json) {
        Map<String, String> members = new HashMap<>();
        List<String> parts = elements(json);
        for (int i = 0; i + 1 < parts.size(); i += 2) {
            members.put(parts.get(i).replace("\"", ""), parts.get(i + 1));
        }
        return members;
    }

    // a JSON array's values as JSON texts; of an object, its keys and values in turn
    static List<String> elements(String json) {
        List<String> parts = new ArrayList<>();
        String inner = json.trim();
        for (int i = 1; i < inner.length() - 1; ) {
            if (" \t\r\n,:".indexOf(inner.charAt(i)) >= 0) {
                i++;
            } else {
                int end = end(inner, i);
                parts.add(inner.substring(i, end).trim());
                i = end;
            }
        }
        return parts;
    }

    // the index just past the JSON value that starts at i
    static int end(String json, int i) {
        int depth = 0;
        boolean quoted = false;
        for (; i < json.length(); i++) {
            char c = json.charAt(i);
            if (quoted && c == '\\') {
                i++;
            } else if (c == '"') {
                quoted = !quoted;
                if (!quoted && depth == 0) {
                    return i + 1;
                }
            } else if (!quoted && (c == '{' || c == '[')) {
                depth++;
            } else if (!quoted && (c == '}' || c == ']') && --depth <= 0) {
                return depth == 0 ? i + 1 : i;
            } else if (!quoted && depth == 0 && (c == ',' || c == ':')) {
                return i;
            }
        }
        return i;
    }
}

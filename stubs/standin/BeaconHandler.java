// Stand-in for the beacon servers of the scanner (com.melvilia.scanner.BeaconScanner): serves the beacon/ward table
// (data/beaconList.json, EUC-KR as the scanner reads it), the ward layout images it names (one placeholder floor
// plan, data/layout.png, for every layout path) and records the battery reports it receives.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeaconHandler implements HttpHandler {
    public static final String LIST_PATH = "/__upload/beaconList.json";
    public static final String BATTERY_PATH = "/openapi/beacon.do";
    public static final String LAYOUT_PATH = "/__upload/layout/";

    /** Battery reports received, oldest first: each holds major, minor and battery as sent. */
    private static final List<Map<String, String>> batteryReports = new ArrayList<>();

    /** Serves both addresses on server and points the scanner's address settings at them. */
    public static void register(HttpServer server, String baseUrl) {
        BeaconHandler handler = new BeaconHandler();
        server.createContext(LIST_PATH, handler);
        server.createContext(BATTERY_PATH, handler);
        server.createContext(LAYOUT_PATH, handler);
        System.setProperty("beacon.list.url", baseUrl + LIST_PATH);
        System.setProperty("beacon.api.url", baseUrl + BATTERY_PATH);
    }

    public static List<Map<String, String>> batteryReports() {
        synchronized (batteryReports) {
            return new ArrayList<>(batteryReports);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (LIST_PATH.equals(path)) {
                String json = new String(read("data/beaconList.json"), StandardCharsets.UTF_8);
                send(exchange, 200, json, Charset.forName("EUC-KR"));
            } else if (BATTERY_PATH.equals(path)) {
                Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
                boolean complete = query.containsKey("major") && query.containsKey("minor") && query.containsKey("battery");
                if (complete) {
                    synchronized (batteryReports) {
                        batteryReports.add(query);
                    }
                }
                send(exchange, 200, "{\"result\":" + complete + "}", StandardCharsets.UTF_8);
            } else if (path.startsWith(LAYOUT_PATH) && path.endsWith(".png")) {
                send(exchange, 200, read("data/layout.png"), "image/png");
            } else {
                send(exchange, 404, "{\"result\":false}", StandardCharsets.UTF_8);
            }
        } finally {
            exchange.close();
        }
    }

    private static byte[] read(String resource) throws IOException {
        try (InputStream in = BeaconHandler.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException("missing " + resource);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) {
            return query;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(java.net.URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String body, Charset charset) throws IOException {
        send(exchange, status, body.getBytes(charset), "application/json; charset=" + charset.name());
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

// Stand-in for the app's servers, which can't be had: one local HTTP server on 127.0.0.1 (a free port) whose
// handlers answer the addresses the app calls, from the data files under stubs/standin/data/. start() points the
// app at it through the address settings (system properties; see the README). Run alone: main().
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Executors;

public class AppServer {
    private static AppServer running;
    private final HttpServer server;
    private final MbiHandler mbi = new MbiHandler();

    /** Starts the server once (later calls return the running one) and points the app's addresses at it. */
    public static synchronized AppServer start() {
        if (running == null) {
            running = new AppServer();
        }
        System.setProperty("mbi.server.url", running.baseUrl() + "/mbi/index.do");
        System.setProperty("clinic.server.url", running.baseUrl());
        return running;
    }

    private AppServer() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/mbi/index.do", mbi);
        server.createContext("/apphome/pass/SamsungPass.do", new PassHandler());
        BeaconHandler.register(server, baseUrl());
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "standin-http");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The push logs (TIMEPUSHLOG0101) the gateway received, oldest first: msgGb, pushToken, ptno, title, message. */
    public List<JsonObject> pushLog() {
        return mbi.pushLog();
    }

    /** A data file under stubs/standin/data/, parsed. */
    static JsonElement data(String name) {
        try (InputStream in = AppServer.class.getResourceAsStream("data/" + name)) {
            if (in == null) {
                throw new IllegalStateException("missing data file data/" + name);
            }
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        AppServer appServer = start();
        System.out.println("stand-in server at " + appServer.baseUrl() + " (mbi.server.url=" + System.getProperty("mbi.server.url") + ")");
    }
}

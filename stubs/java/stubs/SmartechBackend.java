/*
 * Stand-in for the Smartech SDK backend, which can't be had here: a small HTTP server on 127.0.0.1 (the JDK's
 * com.sun.net.httpserver) that computes its answers from the data files in stubs/data and the request.
 * The tests start it with SmartechBackend.start(); the app's manifest points the SDK at it (meta-data SMT_INIT_URL).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SmartechBackend {
    public static final int PORT = 18090;
    private static final Path DATA = Paths.get("stubs", "data");
    private static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<>());
    private static final List<String> TEST_DEVICES = Collections.synchronizedList(new ArrayList<>());
    private static HttpServer server;

    private SmartechBackend() {
    }

    /** Starts the server once per JVM. */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        routes(server);
        server.start();
    }

    /** The paths (with query) received so far, oldest first. */
    public static List<String> requests() {
        synchronized (REQUESTS) {
            return new ArrayList<>(REQUESTS);
        }
    }

    private static void routes(HttpServer server) {
        server.createContext("/", exchange -> answer(exchange, (e, query) -> new String[]{"404", message("No such API")}));
        server.createContext("/v1/sdk/settings", exchange -> answer(exchange, SmartechBackend::settings));
        server.createContext("/v2/get_user_attributes", exchange -> answer(exchange, UserDataBackend::userAttributes));
        server.createContext("/v1/list_segment", exchange -> answer(exchange, UserDataBackend::listSegment));
        server.createContext("/content/", exchange -> answer(exchange, UserDataBackend::contentRules));
        server.createContext("/media/", SmartechBackend::media);
        server.createContext("/v3/test_device/add", exchange -> answer(exchange, SmartechBackend::addTestDevice));
        server.createContext("/optin/", SmartechBackend::optInPage);
    }

    /** The settings of the app the query names, with the base URLs pointing back at this server. */
    private static String[] settings(HttpExchange exchange, Map<String, String> query) throws Exception {
        JSONObject apps = new JSONObject(read("settings.json"));
        JSONObject app = apps.optJSONObject(query.getOrDefault("appId", ""));
        if (app == null) return new String[]{"404", message("Unknown app id")};
        TEST_DEVICES.forEach(app.getJSONArray("guids")::put);
        return new String[]{"200", app.toString().replace("{base}", baseUrl(exchange))};
    }

    /** The media file of stubs/data that a test push points at (push-image.png, push-animation.gif and its slow copy), as it is. */
    private static void media(HttpExchange exchange) throws IOException {
        String name = Paths.get(exchange.getRequestURI().getPath()).getFileName().toString();
        file(exchange, DATA.resolve(name), "image/" + name.substring(name.lastIndexOf('.') + 1));
    }

    /**
     * Pairs a test device when the body's authKey is the one stubs/data/test_devices.json holds for its appId; the
     * settings list it among their guids from then on.
     */
    private static String[] addTestDevice(HttpExchange exchange, Map<String, String> query) throws Exception {
        JSONObject device = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String appId = device.optString("appId");
        JSONObject app = new JSONObject(read("test_devices.json")).optJSONObject(appId);
        if (app == null || !app.optString("authKey").equals(device.optString("authKey"))) {
            return new String[]{"401", message("Invalid auth key for app " + appId)};
        }
        TEST_DEVICES.add(device.optString("guid"));
        return new String[]{"200", message("Device " + device.optString("guid") + " added as a test device of " + app.optString("name"))};
    }

    /** The opt-in pages the settings name (stubs/data/optin/*.html), as they are. */
    private static void optInPage(HttpExchange exchange) throws IOException {
        String name = Paths.get(exchange.getRequestURI().getPath()).getFileName().toString();
        file(exchange, DATA.resolve("optin").resolve(name), "text/html; charset=utf-8");
    }

    /** A data file as it is, or 404. */
    private static void file(HttpExchange exchange, Path file, String contentType) throws IOException {
        REQUESTS.add(exchange.getRequestURI().toString());
        boolean found = Files.isRegularFile(file);
        byte[] body = found ? Files.readAllBytes(file) : message("No such file").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", found ? contentType : "application/json");
        exchange.sendResponseHeaders(found ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String message(String text) {
        return "{\"message\":" + JSONObject.quote(text) + "}";
    }

    static String baseUrl(HttpExchange exchange) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
    }

    static String read(String dataFile) throws IOException {
        return new String(Files.readAllBytes(DATA.resolve(dataFile)), StandardCharsets.UTF_8);
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    interface Route {
        /** {status code, body} */
        String[] handle(HttpExchange exchange, Map<String, String> query) throws Exception;
    }

    static void answer(HttpExchange exchange, Route route) throws IOException {
        REQUESTS.add(exchange.getRequestURI().toString());
        String[] answer;
        try {
            answer = route.handle(exchange, query(exchange));
        } catch (Exception e) {
            answer = new String[]{"400", message(String.valueOf(e.getMessage()))};
        }
        byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

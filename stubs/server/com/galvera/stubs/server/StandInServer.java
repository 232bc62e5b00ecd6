/*
 * Stand-in for the SDK's server: a small local HTTP server (JDK com.sun.net.httpserver) that does the
 * server's work for real on this machine. It stores what it is sent and answers from what it stored.
 * The SDK reaches it through the URLs in com/galvera/Galvera/config/galvera.properties.
 */
package com.galvera.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public final class StandInServer {
    /** One request as the server saw it. */
    public static final class Received {
        public final String method;
        public final String path;
        public final String body;

        Received(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());
    private volatile boolean failing = false;

    private StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts the server on the port of the SDK's configured API URL. */
    public static StandInServer start() throws IOException {
        Properties config = new Properties();
        try (InputStream in = StandInServer.class.getResourceAsStream("/com/galvera/Galvera/config/galvera.properties")) {
            config.load(in);
        }
        StandInServer s = new StandInServer(new URL(config.getProperty("kGalveraAPIURLKey")).getPort());
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    /** While failing, every request is answered with 503, as a server that is down. */
    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    /** The requests received so far whose path starts with the prefix. */
    public List<Received> received(String pathPrefix) {
        List<Received> out = new ArrayList<>();
        synchronized (received) {
            for (Received r : received) {
                if (r.path.startsWith(pathPrefix)) {
                    out.add(r);
                }
            }
        }
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
        String body = read(ex.getRequestBody());
        received.add(new Received(ex.getRequestMethod(), path, body));
        System.out.println("[server] " + ex.getRequestMethod() + " " + path + (body.isEmpty() ? "" : " " + body));
        if (failing) {
            reply(ex, 503, "{\"error\":\"unavailable\"}");
            return;
        }
        try {
            String answer = route(ex.getRequestMethod(), path, body.isEmpty() ? new JSONObject() : new JSONObject(body));
            if (answer == null) {
                reply(ex, 404, "{\"error\":\"not found\"}");
            } else {
                reply(ex, 200, answer);
            }
        } catch (Exception e) {
            reply(ex, 400, "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    private String route(String method, String path, JSONObject body) throws Exception {
        if (method.equals("POST") && path.equals("/api/android/settings")) {
            return settings(body).toString();
        }
        if (method.equals("POST") && path.startsWith("/analytics/")) {
            return "{}";
        }
        return null;
    }

    /**
     * Device settings. Rule: recording is enabled for devices on API 18 or later (surface input to the
     * encoder); the answer echoes the SDK build and the OS release it was asked for.
     */
    private static JSONObject settings(JSONObject device) throws Exception {
        JSONObject out = new JSONObject();
        out.put("recording-enabled", device.optInt("ro.build.version.sdk", 0) >= 18);
        out.put("build", Integer.parseInt(device.getString("build")));
        out.put("ro.build.version.release", device.optString("ro.build.version.release"));
        return out;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}

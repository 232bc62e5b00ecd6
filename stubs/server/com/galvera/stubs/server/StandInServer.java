/*
 * Stand-in for the SDK's server: a small local HTTP server (JDK com.sun.net.httpserver) that does the
 * server's work for real on this machine. It stores what it is sent and answers from what it stored.
 * The SDK reaches it through the URLs in com/galvera/Galvera/config/galvera.properties.
 */
package com.galvera.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public final class StandInServer {
    /** One request as the server saw it. */
    public static final class Received {
        public final String path;
        public final String body;

        Received(String path, String body) {
            this.path = path;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());
    private volatile boolean failing = false;

    /** Switches served to every device, by name; none until a test or host puts them in. */
    public final Map<String, String> tests = new LinkedHashMap<>();
    /** Items served by the prefetch call. */
    public final JSONArray prefetchItems = new JSONArray();
    /** Users by their install identifier; each is {id, username, connections}. */
    public final Map<String, JSONObject> users = new HashMap<>();
    /** Logged-in users by access token. */
    public final Map<String, JSONObject> tokens = new HashMap<>();
    /** Videos by id, as GET videos/<id> answers them. */
    public final Map<Integer, JSONObject> videos = new HashMap<>();
    /** Uploaded items by video id, then by item label. */
    public final Map<Integer, Map<String, byte[]>> uploads = new HashMap<>();
    /** View counts by video id. */
    public final Map<Integer, Integer> views = new HashMap<>();
    private int nextId = 1;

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
        byte[] bytes = read(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        boolean binary = type != null && type.startsWith("application/octet-stream");
        String body = binary ? "<" + bytes.length + " bytes>" : new String(bytes, StandardCharsets.UTF_8);
        received.add(new Received(path, body));
        System.out.println("[server] " + ex.getRequestMethod() + " " + path + (body.isEmpty() ? "" : " " + body));
        if (failing) {
            reply(ex, 503, "{\"error\":\"unavailable\"}");
            return;
        }
        try {
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            JSONObject json = binary || body.trim().isEmpty() || !body.trim().startsWith("{") ? new JSONObject() : new JSONObject(body);
            String answer;
            byte[] media;
            synchronized (this) {
                media = media(path);
                answer = route(ex.getRequestMethod(), path, query, json, bytes);
            }
            if (media != null) {
                reply(ex, 200, "video/mp4", media);
            } else if (answer == null) {
                reply(ex, 404, "{\"error\":\"not found\"}");
            } else {
                reply(ex, 200, answer);
            }
        } catch (Exception e) {
            reply(ex, 400, "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    private String route(String method, String path, Map<String, String> query, JSONObject body, byte[] raw)
            throws Exception {
        String[] part = path.substring(1).split("/");
        boolean post = method.equals("POST");
        if (post && path.equals("/api/android/settings")) {
            return settings(body).toString();
        }
        if (post && path.startsWith("/analytics/")) {
            return "{}";
        }
        if (path.startsWith("/web/") || path.startsWith("/socnet/")) {
            return web(post, part, body, query);
        }
        if (!part[0].equals("api") || part.length < 2) {
            return null;
        }
        JSONObject user = tokens.get(query.get("access_token"));
        switch (part[1]) {
            case "tests":
                if (post && part.length == 4 && part[3].equals("convert")) {
                    return "{}";
                }
                return new JSONObject(tests).toString();
            case "prefetch":
                return prefetchItems.toString();
            case "oauth":
                return oauth(part.length > 2 ? part[2] : "", body, query);
            case "me":
                if (user == null) {
                    return null;
                }
                if (part.length > 2 && part[2].equals("connections")) {
                    return user.getJSONArray("connections").toString();
                }
                if (post) {
                    for (java.util.Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        user.put(key, body.get(key));
                    }
                }
                return user.toString();
            case "connections":
                if (user == null || part.length < 3) {
                    return null;
                }
                user.getJSONArray("connections").put(new JSONObject().put("service", part[2]));
                return page(new JSONObject().put("service", part[2]));
            case "videos":
                return videos(post, part, body, raw, query);
            default:
                return null;
        }
    }

    /** Token calls: an install identifier gets a user (made when asked to create one) and a token. */
    private String oauth(String call, JSONObject body, Map<String, String> query) throws Exception {
        if (call.equals("revoke")) {
            tokens.remove(body.optString("access_token"));
            return "{}";
        }
        boolean create = call.equals("authorize") || body.optBoolean("create");
        String identifier = call.equals("authorize") ? query.get("identifier") : body.optString("identifier");
        String client = call.equals("authorize") ? query.get("client_id") : body.optString("client_id");
        if (client == null || client.isEmpty() || client.equals("null")) {
            throw new Exception("invalid_client");
        }
        if (identifier == null || identifier.isEmpty()) {
            return null;
        }
        JSONObject user = users.get(identifier);
        if (user == null && create) {
            int id = nextId++;
            user = new JSONObject().put("id", id).put("username", "player" + id).put("connections", new JSONArray());
            users.put(identifier, user);
        }
        if (user == null) {
            return "{}";
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        JSONObject answer = new JSONObject().put("access_token", token).put("user", user);
        return call.equals("authorize") ? page(answer) : answer.toString();
    }

    /** Upload: a video is made for a session, its items are stored, and it is served afterwards. */
    private String videos(boolean post, String[] part, JSONObject body, byte[] raw, Map<String, String> query)
            throws Exception {
        if (post && part.length == 2) {
            int id = nextId++;
            String base = "http://localhost:" + server.getAddress().getPort() + "/media/" + id;
            JSONObject video = new JSONObject().put("id", id).put("status", "processing")
                    .put("urls", new JSONObject().put("high", base + "/high.mp4").put("medium", base + "/medium.mp4")
                            .put("low", base + "/low.mp4"))
                    .put("session", body);
            videos.put(id, video);
            uploads.put(id, new LinkedHashMap<String, byte[]>());
            return new JSONObject().put("video", video).toString();
        }
        int id = part.length > 2 ? Integer.parseInt(part[2]) : -1;
        JSONObject video = videos.get(id);
        if (video == null) {
            return null;
        }
        if (post && part.length == 5 && part[3].equals("items")) {
            uploads.get(id).put(part[4], raw);
            return new JSONObject().put("item", part[4]).put("name", query.get("name")).put("size", raw.length).toString();
        }
        if (post && part.length == 4 && part[3].equals("complete")) {
            video.put("status", "ready");
            return video.toString();
        }
        return post ? null : video.toString();
    }

    /** /media/<id>/<quality>.mp4: each quality of a video is its uploaded screen item. */
    private byte[] media(String path) {
        String[] part = path.substring(1).split("/");
        if (part.length != 3 || !part[0].equals("media") || !part[2].matches("(high|medium|low)\\.mp4")) {
            return null;
        }
        Map<String, byte[]> items = uploads.get(Integer.valueOf(part[1]));
        return items != null ? items.get("screen") : null;
    }

    /** Web app pages, the view count, and the social login pages. */
    private String web(boolean post, String[] part, JSONObject body, Map<String, String> query) throws Exception {
        if (post && part.length == 2 && part[1].equals("view")) {
            int id = body.getInt("video_id");
            views.put(id, views.containsKey(id) ? views.get(id) + 1 : 1);
            return "{}";
        }
        if (part[0].equals("socnet")) {
            return page(new JSONObject().put("network", part.length > 1 ? part[1] : "").put("status", "ok"));
        }
        return "<html><body data-path=\"" + String.join("/", part) + "\"></body></html>";
    }

    /** A page that hands its result back to the SDK's browser, as pages ending a login do. */
    private static String page(JSONObject result) {
        return "<html><body><script>window.close(" + result + ");</script></body></html>";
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

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> out = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    out.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return out;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        reply(ex, status, body.startsWith("<") ? "text/html" : "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}

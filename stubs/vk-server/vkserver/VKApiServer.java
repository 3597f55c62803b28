// Stand-in for the VK API server, which can't be reached here. A small HTTP server on 127.0.0.1 (the JDK's
// com.sun.net.httpserver) that answers the API methods this app calls, computed from the data in
// vk-data.json beside it and from the request's parameters, in VK's {"response": ...} / {"error": ...}
// envelope. The token names the user; an unknown one answers error 5. It also serves the audio and video
// files that its answers point at, with Content-Length. Changes (audio.add, audio.delete) stay in memory.
//
// Alone:  mvn -B -q test-compile exec:java -Dexec.mainClass=vkserver.VKApiServer -Dexec.classpathScope=test
// It prints the base URL to put in the app's "vk" preferences under "baseUrl".
package vkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKApiServer {
    public static final File DATA = new File("stubs/vk-server/vk-data.json");
    private static final int[] SIZES = {240, 360, 480, 720, 1080};

    private final HttpServer server;
    private final JSONObject data;
    private final String host;
    /** How many API calls were answered, for a test to see that none was made. */
    public volatile int calls = 0;

    public VKApiServer(File dataFile, int port) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/method/", this::method);
        server.createContext("/files/", this::file);
        server.start();
    }

    /** The address to set as the app's "baseUrl". */
    public String baseUrl() {
        return host + "/method/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        VKApiServer server = new VKApiServer(args.length > 1 ? new File(args[1]) : DATA, args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("VK API stand-in at " + server.baseUrl());
    }

    /** An API error, answered as {"error": {"error_code": code, ...}}. */
    private static class ApiError extends Exception {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private synchronized void method(HttpExchange exchange) throws IOException {
        calls++;
        String name = exchange.getRequestURI().getPath().substring("/method/".length());
        Map<String, String> params = form(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        if (exchange.getRequestURI().getRawQuery() != null) params.putAll(form(exchange.getRequestURI().getRawQuery()));
        JSONObject answer = new JSONObject();
        try {
            try {
                answer.put("response", call(name, params));
            } catch (ApiError e) {
                answer.put("error", new JSONObject().put("error_code", e.code).put("error_msg", e.getMessage()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Object call(String name, Map<String, String> p) throws ApiError, JSONException {
        JSONObject user = null;
        for (JSONObject u : list("users")) {
            if (u.getString("token").equals(p.get("access_token"))) user = u;
        }
        if (user == null) throw new ApiError(5, "User authorization failed: invalid access_token.");
        int me = user.getInt("id");
        switch (name) {
            case "audio.get": {
                int owner = number(p, "owner_id", me), album = number(p, "album_id", 0);
                List<JSONObject> items = new ArrayList<>();
                for (JSONObject a : list("audios")) {
                    if (a.getInt("owner_id") == owner && (album == 0 || a.optInt("album_id") == album)) items.add(a);
                }
                return page(items, p, this::audio);
            }
            case "audio.getRecommendations": {
                // Other owners' audio that the user has no copy of, the most played first.
                int owner = number(p, "user_id", me);
                List<JSONObject> items = new ArrayList<>();
                for (JSONObject a : list("audios")) {
                    if (a.getInt("owner_id") != owner && !hasCopy(owner, a)) items.add(a);
                }
                return page(byPlays(items), p, this::audio);
            }
            case "audio.getPopular":
                return page(byPlays(list("audios")), p, this::audio).getJSONArray("items");
            case "audio.getAlbums": {
                int owner = number(p, "owner_id", me);
                List<JSONObject> items = new ArrayList<>();
                for (JSONObject a : list("albums")) {
                    if (a.getInt("owner_id") == owner) items.add(a);
                }
                return page(items, p, a -> a);
            }
            case "audio.search": {
                String q = required(p, "q").toLowerCase();
                List<JSONObject> items = new ArrayList<>();
                for (JSONObject a : list("audios")) {
                    if (a.getString("artist").toLowerCase().contains(q) || a.getString("title").toLowerCase().contains(q)) items.add(a);
                }
                return page(items, p, this::audio);
            }
            case "audio.getById": {
                JSONArray items = new JSONArray();
                for (String id : required(p, "audios").split(",")) {
                    JSONObject a = find("audios", id);
                    if (a != null) items.put(audio(a));
                }
                return items;
            }
            case "audio.add": {
                JSONObject a = find("audios", required(p, "owner_id") + "_" + required(p, "audio_id"));
                if (a == null) throw new ApiError(15, "Access denied");
                int id = 0;
                for (JSONObject other : list("audios")) id = Math.max(id, other.getInt("id"));
                JSONObject copy = new JSONObject(a.toString()).put("id", id + 1).put("owner_id", me);
                copy.remove("album_id");
                data.getJSONArray("audios").put(copy);
                return id + 1;
            }
            case "audio.delete": {
                JSONArray audios = data.getJSONArray("audios");
                for (int i = 0; i < audios.length(); i++) {
                    JSONObject a = audios.getJSONObject(i);
                    if (a.getInt("owner_id") == me && key(a).equals(required(p, "owner_id") + "_" + required(p, "audio_id"))) {
                        audios.remove(i);
                        return 1;
                    }
                }
                throw new ApiError(15, "Access denied");
            }
            case "video.get": {
                List<JSONObject> items = new ArrayList<>();
                if (p.containsKey("videos")) {
                    for (String id : p.get("videos").split(",")) {
                        JSONObject v = find("videos", id);
                        if (v != null) items.add(v);
                    }
                } else {
                    int owner = number(p, "owner_id", me);
                    for (JSONObject v : list("videos")) {
                        if (v.getInt("owner_id") == owner) items.add(v);
                    }
                }
                return page(items, p, this::video);
            }
            case "video.getUserVideos": {
                int owner = number(p, "user_id", me);
                List<JSONObject> items = new ArrayList<>();
                for (JSONObject v : list("videos")) {
                    JSONArray with = v.optJSONArray("with");
                    for (int i = 0; with != null && i < with.length(); i++) {
                        if (with.getInt(i) == owner) items.add(v);
                    }
                }
                return page(items, p, this::video);
            }
            case "video.search": {
                String q = required(p, "q").toLowerCase();
                boolean mp4 = "mp4".equals(p.get("filters"));
                List<JSONObject> items = new ArrayList<>();
                for (JSONObject v : list("videos")) {
                    if (v.getString("title").toLowerCase().contains(q) && !(mp4 && v.optBoolean("external"))) items.add(v);
                }
                return page(items, p, this::video);
            }
            case "friends.get": {
                List<JSONObject> items = new ArrayList<>();
                JSONArray friends = user.getJSONArray("friends");
                // Each friend is always expanded to a full person object, whatever fields are
                // asked for, while VK's friends.get returns only user ids unless the fields
                // parameter is given.
                for (int i = 0; i < friends.length(); i++) items.add(find("users", String.valueOf(friends.getInt(i))));
                return page(items, p, this::person);
            }
            case "groups.get": {
                List<JSONObject> items = new ArrayList<>();
                JSONArray groups = user.getJSONArray("groups");
                for (int i = 0; i < groups.length(); i++) items.add(find("groups", String.valueOf(groups.getInt(i))));
                if ("1".equals(p.get("extended"))) return page(items, p, this::group);
                return page(items, p, g -> g.get("id"));
            }
            case "execute.ads":
                return new JSONObject().put("ads", data.getInt("ads"));
            default:
                throw new ApiError(3, "Unknown method passed");
        }
    }

    private interface Shape {
        Object of(JSONObject item) throws JSONException;
    }

    /** {"count": all, "items": [...]} for the offset and count asked for. */
    private JSONObject page(List<JSONObject> items, Map<String, String> p, Shape shape) throws JSONException, ApiError {
        int offset = number(p, "offset", 0), count = number(p, "count", 100);
        JSONArray page = new JSONArray();
        for (int i = Math.max(offset, 0); i < items.size() && i < offset + count; i++) page.put(shape.of(items.get(i)));
        return new JSONObject().put("count", items.size()).put("items", page);
    }

    private JSONObject audio(JSONObject a) throws JSONException {
        JSONObject item = new JSONObject();
        for (String k : new String[]{"id", "owner_id", "artist", "title", "duration", "album_id"}) {
            if (a.has(k)) item.put(k, a.get(k));
        }
        return item.put("url", host + "/files/audio/" + key(a) + ".mp3");
    }

    private JSONObject video(JSONObject v) throws JSONException {
        JSONObject item = new JSONObject();
        for (String k : new String[]{"id", "owner_id", "title", "description", "duration", "date", "views", "comments"}) {
            item.put(k, v.get(k));
        }
        item.put("photo_130", host + "/files/photo/" + key(v) + ".jpg");
        // No context is registered for /video_ext, so HttpServer answers any request for this
        // player link with 404, whereas VK serves an embeddable player page there.
        item.put("player", host + "/video_ext?oid=" + v.getInt("owner_id") + "&id=" + v.getInt("id"));
        JSONObject files = new JSONObject();
        if (v.optBoolean("external")) {
            files.put("external", "https://video.example/" + key(v));
        } else {
            JSONArray sizes = v.getJSONArray("sizes");
            for (int i = 0; i < sizes.length(); i++) {
                files.put("mp4_" + sizes.getInt(i), host + "/files/video/" + key(v) + "_" + sizes.getInt(i) + ".mp4");
            }
        }
        return item.put("files", files);
    }

    private JSONObject person(JSONObject u) throws JSONException {
        JSONObject item = new JSONObject();
        for (String k : new String[]{"id", "first_name", "last_name", "sex"}) item.put(k, u.get(k));
        item.put("photo_50", host + "/files/photo/" + u.getInt("id") + ".jpg");
        item.put("online", u.optInt("online"));
        if (u.has("last_seen")) item.put("last_seen", new JSONObject().put("time", u.getInt("last_seen")));
        return item;
    }

    private JSONObject group(JSONObject g) throws JSONException {
        return new JSONObject(g.toString()).put("photo_50", host + "/files/photo/-" + g.getInt("id") + ".jpg");
    }

    /** The bytes of an audio or video file: as many as its data says, the same on every request. */
    private synchronized void file(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] name = path.substring(path.lastIndexOf('/') + 1).replaceAll("\\.[a-z0-9]+$", "").split("_");
        JSONObject item = null;
        try {
            // Photo links from person, group and video answers land in this handler but match
            // neither the audio nor the video branch, so every photo request gets 404 here, while
            // VK's servers return a real image at each photo_50 and photo_130 address.
            if (path.startsWith("/files/audio/") && name.length == 2) {
                item = find("audios", name[0] + "_" + name[1]);
            } else if (path.startsWith("/files/video/") && name.length == 3) {
                item = find("videos", name[0] + "_" + name[1]);
            }
            if (item == null) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            // The bytes are a made-up pattern, not real MP3 or MP4 data as VK's servers send.
            // Their length is the item's "bytes" value, and for video it is multiplied by the
            // height in the file name divided by 240, so a _720 file is three times the base size.
            byte[] bytes = new byte[item.getInt("bytes") * (name.length == 3 ? Integer.parseInt(name[2]) / 240 : 1)];
            for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 31 + item.getInt("id"));
            send(exchange, 200, path.endsWith(".mp3") ? "audio/mpeg" : "video/mp4", bytes);
        } catch (JSONException | NumberFormatException e) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private List<JSONObject> list(String name) throws JSONException {
        JSONArray array = data.getJSONArray(name);
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) items.add(array.getJSONObject(i));
        return items;
    }

    /** An item by "owner_id_id" (audio, video), or by id (users, groups). */
    private JSONObject find(String name, String id) throws JSONException {
        for (JSONObject item : list(name)) {
            if ((item.has("owner_id") ? key(item) : String.valueOf(item.getInt("id"))).equals(id)) return item;
        }
        return null;
    }

    private static String key(JSONObject item) throws JSONException {
        return item.getInt("owner_id") + "_" + item.getInt("id");
    }

    private boolean hasCopy(int owner, JSONObject audio) throws JSONException {
        for (JSONObject a : list("audios")) {
            if (a.getInt("owner_id") == owner && a.getString("artist").equals(audio.getString("artist"))
                    && a.getString("title").equals(audio.getString("title"))) return true;
        }
        return false;
    }

    private static List<JSONObject> byPlays(List<JSONObject> items) {
        List<JSONObject> sorted = new ArrayList<>(items);
        Collections.sort(sorted, Comparator.comparingInt((JSONObject a) -> a.optInt("plays")).reversed());
        return sorted;
    }

    private static String required(Map<String, String> p, String name) throws ApiError {
        String value = p.get(name);
        if (value == null || value.isEmpty()) throw new ApiError(100, "One of the parameters specified was missing or invalid: " + name);
        return value;
    }

    private static int number(Map<String, String> p, String name, int otherwise) throws ApiError {
        try {
            return p.containsKey(name) ? Integer.parseInt(p.get(name)) : otherwise;
        } catch (NumberFormatException e) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: " + name);
        }
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

// Stand-in for the app's back end (foodtrucks1/api/v1), which is not in this repository and can't be had:
// a small working server written from what the app sends and reads. It loads the trucks of seed.json and
// the placeholder images beside it, keeps all of it (and what is uploaded) in memory while it runs, and
// answers on 127.0.0.1 through NanoHTTPD.
package com.prilato.foodtrucks.server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer extends NanoHTTPD {

    static final String DIR = "stubs/server/";
    static final int PER_PAGE = 5;
    static final Pattern TIME = Pattern.compile("time\\[(\\d+)]\\[day]");
    // NanoHTTPD 2.3.1 appends a count to the name of each file part after the first
    static final Pattern PHOTO = Pattern.compile("photos\\[(\\d+)]\\d*");
    private static StubServer running;

    final JSONArray trucks;
    final Map<String, byte[]> uploads = new HashMap<>();
    final String base;
    int itemIds = 1000;

    StubServer() throws IOException, JSONException {
        super("127.0.0.1", freePort());
        trucks = new JSONObject(new String(Files.readAllBytes(Paths.get(DIR + "seed.json")), StandardCharsets.UTF_8))
                .getJSONArray("trucks");
        start(SOCKET_READ_TIMEOUT, true);
        base = "http://127.0.0.1:" + getListeningPort() + "/foodtrucks1/";
    }

    // A fixed port, so that the server can be stopped and started again at the same address
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts the server once for this run and points the app's server setting at it. */
    public static synchronized StubServer startOnce() throws IOException, JSONException {
        if (running == null) {
            running = new StubServer();
            System.setProperty("foodtrucks.url", running.base);
        }
        return running;
    }

    public synchronized JSONObject truck(String token) throws JSONException {
        for (int i = 0; i < trucks.length(); i++) {
            if (trucks.getJSONObject(i).getString("api_token").equals(token)) {
                return trucks.getJSONObject(i);
            }
        }
        return null;
    }

    @Override
    public synchronized Response serve(IHTTPSession session) {
        String path = session.getUri().replaceFirst("^/foodtrucks1/", "");
        Map<String, String> files = new HashMap<>();
        try {
            if (session.getMethod() == Method.POST) {
                session.parseBody(files);
            }
            Map<String, String> p = new HashMap<>(session.getParms());
            for (String key : files.keySet()) {
                // NanoHTTPD keeps a text part that has a Content-Type of its own as a file
                if (p.get(key) == null) {
                    p.put(key, new String(Files.readAllBytes(Paths.get(files.get(key))), StandardCharsets.UTF_8));
                }
            }
            switch (path) {
                case "api/v1/users":
                    return json(Response.Status.OK, users(p));
                case "api/v1/users-for-map":
                    return json(Response.Status.OK, forMap(p));
                case "api/v1/profile":
                    JSONObject user = truck(p.get("api_token"));
                    return user == null ? json(Response.Status.NOT_FOUND, new JSONObject().put("error", "unknown api_token"))
                            : json(Response.Status.OK, new JSONObject().put("user", user));
                case "api/v1/increment-views/1":
                    return change(p.get("id"), path, p, files);
                case "api/v1/item/create":
                case "api/v1/update-photos":
                case "api/v1/update-workingtimes":
                    return change(p.get("api_token"), path, p, files);
                default:
                    return image(path);
            }
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
        }
    }

    private JSONObject users(Map<String, String> p) throws JSONException {
        String keyword = p.containsKey("keyword") ? p.get("keyword").toLowerCase() : "";
        int page = p.containsKey("page") ? Integer.parseInt(p.get("page")) : 1;
        JSONArray data = new JSONArray();
        int matching = 0;
        for (int i = 0; i < trucks.length(); i++) {
            JSONObject t = trucks.getJSONObject(i);
            if (!has(p, t, "online") || !has(p, t, "happy_hour") || !has(p, t, "home_service")
                    || !(t.getString("truck_name") + " " + t.getString("about")).toLowerCase().contains(keyword)) {
                continue;
            }
            if (matching++ / PER_PAGE == page - 1) {
                data.put(pick(t, "id", "profile_photo", "truck_name", "api_token", "about", "happy_hour", "online"));
            }
        }
        Object next = JSONObject.NULL;
        if (matching > page * PER_PAGE) {
            StringBuilder url = new StringBuilder(base + "api/v1/users?page=" + (page + 1));
            for (String filter : new String[]{"online", "happy_hour", "home_service", "keyword"}) {
                if (p.containsKey(filter)) {
                    url.append('&').append(filter).append('=').append(URLEncoder.encode(p.get(filter), StandardCharsets.UTF_8));
                }
            }
            next = url.toString();
        }
        return new JSONObject().put("data", data).put("next_page_url", next);
    }

    private static boolean has(Map<String, String> p, JSONObject truck, String filter) throws JSONException {
        return !"1".equals(p.get(filter)) || truck.getInt(filter) == 1;
    }

    private JSONObject forMap(Map<String, String> p) throws JSONException {
        double lat = Double.parseDouble(p.get("latitude")), lng = Double.parseDouble(p.get("longitude"));
        double distance = Double.parseDouble(p.get("distance"));
        JSONArray data = new JSONArray();
        for (int i = 0; i < trucks.length(); i++) {
            JSONObject t = trucks.getJSONObject(i);
            if (km(lat, lng, t.getDouble("latitude"), t.getDouble("longitude")) <= distance) {
                data.put(pick(t, "id", "truck_name", "about", "api_token", "latitude", "longitude", "type"));
            }
        }
        return new JSONObject().put("msg", "تم التحميل").put("data", data);
    }

    // Great-circle distance in kilometres
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    private static JSONObject pick(JSONObject truck, String... keys) throws JSONException {
        JSONObject o = new JSONObject();
        for (String key : keys) {
            o.put(key, truck.get(key));
        }
        return o;
    }

    // A truck's changes: status 1 when the token names a truck, else 0
    private Response change(String token, String path, Map<String, String> p, Map<String, String> files)
            throws JSONException, IOException {
        JSONObject t = truck(token);
        if (t != null) {
            switch (path) {
                case "api/v1/increment-views/1":
                    t.put("views", t.getInt("views") + 1);
                    break;
                case "api/v1/item/create":
                    t.getJSONArray("items").put(new JSONObject().put("id", ++itemIds).put("name", p.get("name"))
                            .put("price", p.get("price")).put("photo", store(files.get("photo"), p.get("photo"))));
                    break;
                case "api/v1/update-photos":
                    TreeMap<Integer, String> sorted = new TreeMap<>();
                    for (String key : files.keySet()) {
                        Matcher m = PHOTO.matcher(key);
                        if (m.matches()) {
                            sorted.put(Integer.parseInt(m.group(1)), store(files.get(key), p.get(key)));
                        }
                    }
                    JSONArray photos = new JSONArray();
                    for (String url : sorted.values()) {
                        photos.put(new JSONObject().put("url", url));
                    }
                    t.put("photos", photos);
                    break;
                default:
                    JSONArray times = new JSONArray();
                    for (String key : new TreeMap<>(p).keySet()) {
                        Matcher m = TIME.matcher(key);
                        if (m.matches()) {
                            String i = "time[" + m.group(1) + "]";
                            times.put(new JSONObject().put("day", Integer.parseInt(p.get(key)))
                                    .put("open", clock(p.get(i + "[open]"))).put("close", clock(p.get(i + "[close]"))));
                        }
                    }
                    t.put("working_times", times);
            }
        }
        return json(Response.Status.OK, new JSONObject().put("status", t == null ? 0 : 1));
    }

    // "9:5" -> "09:05:00", as a time column keeps it
    static String clock(String time) {
        String[] hm = time.split(":");
        return String.format("%02d:%02d:00", Integer.parseInt(hm[0].trim()), Integer.parseInt(hm[1].trim()));
    }

    private String store(String tmpFile, String name) throws IOException {
        String path = "uploads/" + (uploads.size() + 1) + "-" + new File(name).getName();
        uploads.put(path, Files.readAllBytes(Paths.get(tmpFile)));
        return path;
    }

    private Response image(String path) throws IOException {
        byte[] bytes = uploads.get(path);
        File file = new File(DIR + path);
        if (bytes == null && path.startsWith("images/") && !path.contains("..") && file.isFile()) {
            bytes = Files.readAllBytes(file.toPath());
        }
        if (bytes == null) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
        }
        return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(path),
                new ByteArrayInputStream(bytes), bytes.length);
    }

    private static Response json(Response.Status status, JSONObject body) {
        return newFixedLengthResponse(status, "application/json", body.toString());
    }
}

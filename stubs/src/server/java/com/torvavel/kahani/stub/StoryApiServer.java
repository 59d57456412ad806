// Stand-in for the app's story API (not to be had here): one endpoint taking form POSTs whose
// `action` names the call, answered from stubs/server/stories.json and what earlier calls changed.
// Images under stubs/server/img are served at <url>img/. Runs on 127.0.0.1 only.
package com.torvavel.kahani.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoryApiServer {
    /** The data file as loaded; calls change it in memory. */
    public final JSONObject data;
    /** The form parameters of every API call, in order. */
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;
    private final File folder;

    private StoryApiServer(File dataFile, int port) throws IOException, JSONException {
        folder = dataFile.getParentFile();
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        JSONArray stories = data.getJSONArray("stories");
        for (int i = 0; i < stories.length(); i++) {
            JSONObject story = stories.getJSONObject(i);
            Calendar published = Calendar.getInstance();
            published.add(Calendar.DAY_OF_YEAR, -story.getInt("days_old"));
            story.put("published_date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(published.getTime()));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on port (0 for any free one) with the given data file. */
    public static StoryApiServer start(File dataFile, int port) throws IOException, JSONException {
        return new StoryApiServer(dataFile, port);
    }

    /** The server's address; StoryRegistry.baseUrl points here. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/img/")) {
            File image = new File(folder, path.substring(1));
            if (image.isFile() && !path.contains("..")) {
                reply(exchange, 200, "image/png", Files.readAllBytes(image.toPath()));
            } else {
                reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        Map<String, String> params = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        requests.add(params);
        int status = 200;
        String body;
        try {
            synchronized (this) {
                body = answer(params);
            }
            if (body == null) {
                status = 404;
                body = "{\"status_code\":404,\"message\":\"Not found\"}";
            }
        } catch (JSONException e) {
            status = 500;
            body = "{\"status_code\":500,\"message\":\"" + e.getMessage() + "\"}";
        }
        reply(exchange, status, "application/json; charset=utf-8", body.replace("{base}", url()).getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** The reply's JSON text, or null when what it asks for is not there. */
    private String answer(Map<String, String> params) throws JSONException {
        String action = String.valueOf(params.get("action"));
        switch (action) {
            case "config":
                return config().toString();
            case "get_kathas":
                if (params.containsKey("id")) {
                    JSONObject story = story(params.get("id"));
                    return story == null ? null : storyReply(story, true).toString();
                }
                return page(stories(params.get("category"), params.get("filter")), params).toString();
            case "get_comments": {
                JSONObject story = storyOfKey(params.get("key"));
                if (story == null) return null;
                List<JSONObject> comments = list(story.getJSONArray("comments"));
                comments.sort(Comparator.comparing((JSONObject c) -> c.optString("created")).reversed());
                return page(comments, params).toString();
            }
            case "post_comment": {
                JSONObject story = storyOfKey(params.get("key"));
                if (story == null) return null;
                String name = params.getOrDefault("name", "").trim();
                String message = params.getOrDefault("message", "").trim();
                if (name.isEmpty() || message.isEmpty()) {
                    return new JSONObject().put("status_code", 400).put("message", "Name and message are required").toString();
                }
                String created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new java.util.Date());
                story.getJSONArray("comments").put(new JSONObject().put("name", name).put("message", message).put("created", created));
                return new JSONObject().put("status_code", 200).put("message", "Comment posted").toString();
            }
            case "post_view": {
                JSONObject story = storyOfKey(params.get("key"));
                if (story == null) return null;
                story.put("views_count", story.getInt("views_count") + 1);
                return new JSONObject().put("status_code", 200).put("views_count", story.getInt("views_count")).toString();
            }
            case "post_rate": {
                JSONObject story = storyOfKey(params.get("key"));
                if (story == null || !params.containsKey("ratings")) return null;
                int count = story.getInt("ratings_count");
                double average = (story.getDouble("ratings") * count + Double.parseDouble(params.get("ratings"))) / (count + 1);
                story.put("ratings", average).put("ratings_count", count + 1);
                return new JSONObject().put("status_code", 200).put("ratings", average).put("ratings_count", count + 1).toString();
            }
            default:
                return null;
        }
    }

    private JSONObject config() throws JSONException {
        JSONObject config = new JSONObject(data.getJSONObject("config").toString());
        JSONArray home = new JSONArray();
        JSONArray sections = data.getJSONArray("home");
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = new JSONObject(sections.getJSONObject(i).toString());
            switch (section.getString("type")) {
                case "storyofday":
                    section.put("values", stories("0", "new").get(0));
                    break;
                case "categories":
                    section.put("values", data.getJSONArray("categories"));
                    break;
                case "list": {
                    URI url = URI.create(section.optString("url"));
                    Map<String, String> query = parseForm(url.getRawQuery() == null ? "" : url.getRawQuery());
                    query.put("limit", "5");
                    section.put("values", page(stories(query.get("category"), query.get("filter")), query));
                    break;
                }
            }
            home.put(section);
        }
        return config.put("home", home);
    }

    /** List rows of the stories in a category ("0" or none for all) and filter ("new", "popular", else data order). */
    private List<JSONObject> stories(String category, String filter) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject story : list(data.getJSONArray("stories"))) {
            if (category == null || category.equals("0") || category.equals(story.getString("category"))) rows.add(storyReply(story, false));
        }
        if ("new".equals(filter)) rows.sort(Comparator.comparing((JSONObject row) -> row.optString("published_date")).reversed());
        if ("popular".equals(filter)) rows.sort(Comparator.comparingInt((JSONObject row) -> row.optInt("views_count")).reversed());
        return rows;
    }

    /** The items from start, at most limit of them (default 0 and 10). */
    private static JSONArray page(List<JSONObject> items, Map<String, String> params) {
        int start = Integer.parseInt(params.getOrDefault("start", "0"));
        int limit = Integer.parseInt(params.getOrDefault("limit", "10"));
        JSONArray page = new JSONArray();
        for (int i = start; i < Math.min(items.size(), start + limit); i++) {
            page.put(items.get(i));
        }
        return page;
    }

    private JSONObject storyReply(JSONObject story, boolean withDescription) throws JSONException {
        JSONObject reply = new JSONObject();
        for (String key : new String[]{"id", "title", "published_date", "views_count", "ratings", "ratings_count"}) {
            reply.put(key, story.get(key));
        }
        reply.put("category", categoryName(story.getString("category")));
        reply.put("comments_count", story.getJSONArray("comments").length());
        if (withDescription) reply.put("description", story.getString("description"));
        return reply;
    }

    private String categoryName(String id) throws JSONException {
        for (JSONObject category : list(data.getJSONArray("categories"))) {
            if (category.getString("id").equals(id)) return category.getString("name");
        }
        return "";
    }

    private JSONObject story(String id) throws JSONException {
        for (JSONObject story : list(data.getJSONArray("stories"))) {
            if (story.getString("id").equals(id)) return story;
        }
        return null;
    }

    /** The story named by a key "<package>-Katha-<id>". */
    private JSONObject storyOfKey(String key) throws JSONException {
        return key == null || !key.contains("-Katha-") ? null : story(key.substring(key.lastIndexOf("-Katha-") + 7));
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }
}

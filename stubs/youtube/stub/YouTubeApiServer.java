/*
 * Stand-in for the YouTube Data API v3 server, which can't be reached here: videoCategories.list and
 * videos.list with chart=mostPopular, computed from the request and stubs/youtube/data.json, on
 * 127.0.0.1. Like the real API it refuses a request without the Android app's headers (403), answers
 * an unknown category with 404, and accepts any key.
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YouTubeApiServer {

    /** The path of every request served, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final JsonObject data;
    private final HttpServer server;

    /** Serves on the given port of 127.0.0.1, or on a free one for port 0. */
    public YouTubeApiServer(int port) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get("stubs/youtube/data.json"))) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/youtube/v3/", this::handle);
        server.start();
    }

    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String packageName = exchange.getRequestHeaders().getFirst("X-Android-Package");
        String cert = exchange.getRequestHeaders().getFirst("X-Android-Cert");
        int code = 200;
        JsonObject body;
        if (packageName == null || packageName.isEmpty() || cert == null || cert.isEmpty()) {
            code = 403;
            body = error(code, "Requests from this Android client application <empty> are blocked.", "forbidden");
        } else if (path.equals("/youtube/v3/videoCategories")) {
            // Only regionCode is read, so an id filter is ignored and every category comes back. A
            // request with neither id nor regionCode succeeds here, though the real API refuses it
            // with 400.
            body = listResponse("youtube#videoCategoryListResponse", categories(query.get("regionCode")));
        } else if (path.equals("/youtube/v3/videos") && "mostPopular".equals(query.get("chart"))) {
            // Without videoCategoryId no category is found and the answer is 404, whereas the real
            // API then lists the most popular videos of all categories.
            JsonObject category = findCategory(query.get("videoCategoryId"));
            if (category == null) {
                code = 404;
                body = error(code, "Requested entity was not found.", "videoChartNotFound");
            } else {
                int maxResults = Integer.parseInt(query.getOrDefault("maxResults", "5"));
                body = listResponse("youtube#videoListResponse",
                        videos(category, query.get("regionCode"), Math.min(maxResults, 50)));
            }
        } else {
            // Videos by id and every other resource get 404 here, though the real API serves them.
            code = 404;
            body = error(code, "Not Found", "notFound");
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonArray categories(String regionCode) {
        JsonArray items = new JsonArray();
        if (!inRegion(regionCode)) {
            return items;
        }
        for (JsonElement element : data.getAsJsonArray("categories")) {
            JsonObject category = element.getAsJsonObject();
            JsonObject snippet = new JsonObject();
            snippet.add("title", category.get("title"));
            snippet.add("assignable", category.get("assignable"));
            items.add(item("youtube#videoCategory", category.get("id").getAsString(), snippet));
        }
        return items;
    }

    /** The category's videos, most viewed first, at most maxResults. */
    private JsonArray videos(JsonObject category, String regionCode, int maxResults) {
        JsonArray items = new JsonArray();
        if (!inRegion(regionCode)) {
            return items;
        }
        List<JsonObject> videos = new ArrayList<>();
        category.getAsJsonArray("videos").forEach(video -> videos.add(video.getAsJsonObject()));
        videos.sort(Comparator.comparingLong((JsonObject video) -> video.get("viewCount").getAsLong()).reversed());
        for (JsonObject video : videos.subList(0, Math.min(maxResults, videos.size()))) {
            String id = video.get("id").getAsString();
            JsonObject high = new JsonObject();
            // Only the high thumbnail is given, while the real API also returns default, medium
            // and, when present, larger sizes.
            high.addProperty("url", "https://i.ytimg.com/vi/" + id + "/hqdefault.jpg");
            JsonObject thumbnails = new JsonObject();
            thumbnails.add("high", high);
            JsonObject snippet = new JsonObject();
            snippet.add("title", video.get("title"));
            snippet.add("thumbnails", thumbnails);
            items.add(item("youtube#video", id, snippet));
        }
        return items;
    }

    private boolean inRegion(String regionCode) {
        return regionCode == null || data.get("regionCode").getAsString().equalsIgnoreCase(regionCode);
    }

    private JsonObject findCategory(String id) {
        for (JsonElement element : data.getAsJsonArray("categories")) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject item(String kind, String id, JsonObject snippet) {
        JsonObject item = new JsonObject();
        item.addProperty("kind", kind);
        item.addProperty("id", id);
        item.add("snippet", snippet);
        return item;
    }

    /**
     * Only kind and items are written, while real list responses also carry etag and pageInfo, and
     * nextPageToken when more results follow.
     */
    private static JsonObject listResponse(String kind, JsonArray items) {
        JsonObject response = new JsonObject();
        response.addProperty("kind", kind);
        response.add("items", items);
        return response;
    }

    private static JsonObject error(int code, String message, String reason) {
        JsonObject detail = new JsonObject();
        detail.addProperty("message", message);
        detail.addProperty("reason", reason);
        JsonArray errors = new JsonArray();
        errors.add(detail);
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        error.add("errors", errors);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return body;
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                query.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return query;
    }
}

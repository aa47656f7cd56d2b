// Replacement for the app's own backend (tiles.example and dtiles.example), which can't be had:
// a loopback HTTP server that answers the three paths the app asks for from the data it is given.
//   /pinned_places?count=N[&after=T]  pinned places updated after T, in updated order, at most N
//   /unpinned_places?after=T          unpins after T
//   /post_places/<eid>/<x>/<y>/<z>    the user's post places whose location lies in the tile
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class BackendServer {
    private final HttpServer server;
    private final List<JSONObject> pinned = new ArrayList<>();
    private final List<JSONObject> unpinned = new ArrayList<>();
    private final Map<String, List<JSONObject>> postPlaces = new HashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private int failures;

    public BackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A pinned place as the app reads it, with its updatedAtInSeconds. */
    public synchronized void pin(JSONObject pinnedPlace) {
        pinned.add(pinnedPlace);
    }

    public synchronized void unpin(String placeEid, long updatedAtInSeconds) throws JSONException {
        unpinned.add(new JSONObject().put("placeEid", placeEid).put("updatedAtInSeconds", updatedAtInSeconds));
    }

    /** A post place item ({place, post}) of the user with the given eid. */
    public synchronized void post(String userEid, JSONObject item) {
        postPlaces.computeIfAbsent(userEid, k -> new ArrayList<>()).add(item);
    }

    /** The next n requests fail with a server error. */
    public synchronized void failNext(int n) {
        failures = n;
    }

    /** Each request's path and query, in the order they came. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(query == null ? path : path + "?" + query);
        int status = 200;
        String body;
        try {
            synchronized (this) {
                if (failures > 0) {
                    failures--;
                    status = 500;
                    body = "[]";
                } else if (path.equals("/pinned_places")) {
                    body = pinnedPlaces(param(query, "count"), param(query, "after")).toString();
                } else if (path.equals("/unpinned_places")) {
                    body = after(unpinned, param(query, "after"), Integer.MAX_VALUE).toString();
                } else if (path.startsWith("/post_places/")) {
                    body = postPlaces(path.substring("/post_places/".length()).split("/")).toString();
                } else {
                    status = 404;
                    body = "[]";
                }
            }
        } catch (JSONException | ParseException | RuntimeException e) {
            status = 400;
            body = "[]";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONArray pinnedPlaces(String count, String after) throws JSONException, ParseException {
        return after(pinned, after, Integer.parseInt(count));
    }

    /** The entries updated after the given time, in updated order, at most limit. */
    private static JSONArray after(List<JSONObject> entries, String after, int limit) throws JSONException, ParseException {
        long since = after == null ? Long.MIN_VALUE : parseSeconds(after);
        List<JSONObject> matching = new ArrayList<>();
        for (JSONObject entry : entries) {
            if (entry.getLong("updatedAtInSeconds") > since) {
                matching.add(entry);
            }
        }
        matching.sort((a, b) -> Long.compare(a.optLong("updatedAtInSeconds"), b.optLong("updatedAtInSeconds")));
        JSONArray result = new JSONArray();
        for (int i = 0; i < Math.min(limit, matching.size()); i++) {
            result.put(matching.get(i));
        }
        return result;
    }

    private JSONArray postPlaces(String[] parts) throws JSONException {
        int x = Integer.parseInt(parts[1]);
        int y = Integer.parseInt(parts[2]);
        int zoom = Integer.parseInt(parts[3]);
        JSONArray result = new JSONArray();
        for (JSONObject item : postPlaces.getOrDefault(parts[0], Collections.emptyList())) {
            JSONObject location = item.getJSONObject("place").getJSONObject("location");
            double n = Math.pow(2, zoom);
            double latitude = Math.toRadians(location.getDouble("latitude"));
            int tileX = (int) Math.floor((location.getDouble("longitude") + 180) / 360 * n);
            int tileY = (int) Math.floor((1 - Math.log(Math.tan(latitude) + 1 / Math.cos(latitude)) / Math.PI) / 2 * n);
            if (tileX == x && tileY == y) {
                result.put(item);
            }
        }
        return result;
    }

    private static String param(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    /** The app sends its times in GMT as yyyy-MM-dd'T'HH:mm:ss followed by the zone. */
    private static long parseSeconds(String time) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.parse(time.substring(0, 19)).getTime() / 1000;
    }
}

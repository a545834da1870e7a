/*
 * Stand-in for the app's backend (the maker's server, which can't be had here) and for the public web APIs the
 * app calls by host name (ip-api). A small HTTP server on 127.0.0.1 that answers the endpoints the app calls from
 * a seed data file (stubs/standin/seed.json: one city with its stops, lines, report types, ...) and from what the
 * app posts (reports, heartbeats, routines, feedback are kept in memory for the server's life).
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

public final class BackendServer {

    public static final int DEFAULT_PORT = 8089;

    private static BackendServer running;

    private final java.util.List<HttpServer> servers = new java.util.ArrayList<>();
    private final JsonObject seed;
    private final Map<String, BiFunction<JsonObject, Map<String, String>, JsonElement>> routes = new HashMap<>();
    /** What the app posted, by collection (userReports, heartbeats, routines, feedback, ...). */
    private final Map<String, JsonArray> posted = new HashMap<>();

    private final Transit transit;

    private BackendServer(JsonObject seed) {
        this.seed = seed;
        this.transit = new Transit(seed);
        register();
    }

    private void listen(HttpServer server) {
        server.createContext("/", this::handle);
        server.start();
        servers.add(server);
    }

    /** HTTPS with the key made at build time (src/build/StandinTls.java) for the names in stubs/standin/hosts. */
    private static com.sun.net.httpserver.HttpsServer https(int port) throws Exception {
        java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
        char[] pass = "standin".toCharArray();
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("fenrevo.standin.key", "target/standin/key.p12")))) {
            ks.load(in, pass);
        }
        javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        com.sun.net.httpserver.HttpsServer server = com.sun.net.httpserver.HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new com.sun.net.httpserver.HttpsConfigurator(tls));
        return server;
    }

    /** Starts the server once per process (tests and the start command share it); port from -Dfenrevo.backend.port. */
    public static synchronized BackendServer start() {
        if (running != null) return running;
        try {
            int port = Integer.getInteger("fenrevo.backend.port", DEFAULT_PORT);
            Path file = Paths.get(System.getProperty("fenrevo.backend.seed", "stubs/standin/seed.json"));
            JsonObject seed = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            BackendServer server = new BackendServer(seed);
            // the backend and the hosts built from url_base (places., feed., geocoding.) on one TLS port
            server.listen(https(port));
            // the web APIs called by host name on their standard ports (http://ip-api.com, https://photon...)
            try {
                server.listen(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0));
                server.listen(https(443));
            } catch (IOException e) {
                System.err.println("[standin] ports 80/443 not available here: " + e.getMessage());
            }
            Runtime.getRuntime().addShutdownHook(new Thread(() -> server.servers.forEach(h -> h.stop(0))));
            running = server;
            return running;
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in did not start", e);
        }
    }

    public JsonObject seed() {
        return seed;
    }

    private void register() {
        routes.put("/json", (body, q) -> ipLocation());
        routes.put("/stops/getNearby", (body, q) -> result(near(seed.getAsJsonArray("stops"), body, "stop_lat", "stop_lon")));
        routes.put("/users/getConnectionHeartbeats", (body, q) -> result(posted("heartbeats")));
        routes.put("/users/sendConnectionHeartbeat", (body, q) -> keep("heartbeats", body));
        routes.put("/userReports/getNearby", (body, q) -> result(near(posted("userReports"), body, "lat", "lng")));
        routes.put("/userReports/getValidatedReports", (body, q) -> result(posted("userReports")));
        routes.put("/userReports/sendReport", (body, q) -> keep("userReports", body));
        routes.put("/places/search", (body, q) -> places(q.getOrDefault("q", "")));
        routes.put("/cities/getConfig", (body, q) -> result(config(body.has("city_id") ? body.get("city_id").getAsInt() : -1)));
        routes.put("/cities/getByLatLng", (body, q) -> result(configAt(body.get("lat").getAsDouble(), body.get("lng").getAsDouble())));
        routes.put("/countries/getAll", (body, q) -> result(seed.getAsJsonArray("countries")));
        routes.put("/cities/getAll", (body, q) -> result(cities(body)));
        routes.put("/cities/getData", (body, q) -> result(seed.getAsJsonObject("city").get("data_version")));
        routes.put("/routes/getRoute", (body, q) -> result(transit.routeDetails(body.get("route_id").getAsString())));
        routes.put("/routes/getFrequencies", (body, q) -> result(transit.frequencies(body.get("route_id").getAsString(),
                body.has("shape_id") && !body.get("shape_id").isJsonNull() ? body.get("shape_id").getAsString() : null,
                body.has("direction_id") ? body.get("direction_id").getAsInt() : null)));
        routes.put("/stops/getArrivals", (body, q) -> result(transit.arrivals(body.get("stop_id").getAsString(), System.currentTimeMillis())));
        routes.put("/trips/getByPoint", (body, q) -> result(transit.tripsByPoint(body.get("lat").getAsDouble(), body.get("lng").getAsDouble(),
                body.has("radius") ? body.get("radius").getAsDouble() : 25)));
        routes.put("/tripPlanner/getTripsDetails", (body, q) -> result(transit.tripsDetails(body.getAsJsonArray("shapes"))));
        routes.put("/tripPlanner/findTrips", (body, q) -> {
            long when = body.has("timestamp") ? body.get("timestamp").getAsLong() : System.currentTimeMillis();
            JsonObject o = new JsonObject();
            o.add("itineraries", transit.plan(body.get("lat_from").getAsDouble(), body.get("lng_from").getAsDouble(),
                    body.get("lat_to").getAsDouble(), body.get("lng_to").getAsDouble(), when, 5));
            return result(o);
        });
    }

    // ---- endpoints ----

    private JsonElement ipLocation() {
        JsonObject city = seed.getAsJsonObject("city");
        JsonObject o = new JsonObject();
        o.addProperty("status", "success");
        o.addProperty("country", city.get("country").getAsString());
        o.addProperty("regionName", city.get("region").getAsString());
        o.addProperty("city", city.get("name").getAsString());
        o.addProperty("lat", city.get("lat").getAsDouble());
        o.addProperty("lon", city.get("lng").getAsDouble());
        return o;
    }

    private JsonElement config(int cityId) {
        for (JsonElement e : seed.getAsJsonArray("configs"))
            if (e.getAsJsonObject().get("city_id").getAsInt() == cityId) return e;
        return com.google.gson.JsonNull.INSTANCE;
    }

    /** The country's cities, each with its distance in km from the body's point (0 when no point is given). */
    private JsonArray cities(JsonObject body) {
        JsonArray out = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("configs")) {
            JsonObject c = e.getAsJsonObject();
            if (body.has("country_id") && c.getAsJsonObject("country").get("id").getAsInt() != body.get("country_id").getAsInt()) continue;
            JsonObject city = new JsonObject();
            city.add("city_id", c.get("city_id"));
            city.add("city_name", c.get("city_name"));
            JsonObject m = c.getAsJsonObject("map_conf");
            city.addProperty("distance", body.has("lat") && body.has("lng")
                    ? meters(body.get("lat").getAsDouble(), body.get("lng").getAsDouble(), m.get("map_center_lat").getAsDouble(), m.get("map_center_lng").getAsDouble()) / 1000 : 0);
            out.add(city);
        }
        return out;
    }

    /** The configuration of the city whose map bounds hold the point. */
    private JsonElement configAt(double lat, double lng) {
        for (JsonElement e : seed.getAsJsonArray("configs")) {
            JsonObject m = e.getAsJsonObject().getAsJsonObject("map_conf");
            if (lat >= m.get("map_southwest_lat").getAsDouble() && lat <= m.get("map_northeast_lat").getAsDouble()
                    && lng >= m.get("map_southwest_lng").getAsDouble() && lng <= m.get("map_northeast_lng").getAsDouble()) return e;
        }
        return com.google.gson.JsonNull.INSTANCE;
    }

    /** Items of the body's city within a radius of the body's point that shrinks as the zoom grows. */
    private JsonArray near(JsonArray items, JsonObject body, String latKey, String lngKey) {
        JsonArray out = new JsonArray();
        if (!body.has("lat") || !body.has("lng")) return out;
        double lat = body.get("lat").getAsDouble(), lng = body.get("lng").getAsDouble();
        double zoom = body.has("zoom") ? body.get("zoom").getAsDouble() : 15;
        double radius = 2000 * Math.pow(2, 15 - Math.min(zoom, 20));
        for (JsonElement e : items) {
            JsonObject o = e.getAsJsonObject();
            if (body.has("city_id") && o.has("city_id") && o.get("city_id").getAsInt() != body.get("city_id").getAsInt()) continue;
            if (!o.has(latKey) || !o.has(lngKey)) continue;
            if (meters(lat, lng, o.get(latKey).getAsDouble(), o.get(lngKey).getAsDouble()) <= radius) out.add(o);
        }
        return out;
    }

    private JsonElement places(String text) {
        JsonArray out = new JsonArray();
        String needle = text.toLowerCase();
        for (JsonElement e : seed.getAsJsonArray("places")) {
            JsonObject p = e.getAsJsonObject();
            String hay = (p.get("name").getAsString() + " " + p.get("address").getAsString()).toLowerCase();
            if (hay.contains(needle)) out.add(p);
        }
        return out;
    }

    // ---- helpers ----

    private JsonArray posted(String collection) {
        return posted.computeIfAbsent(collection, k -> {
            JsonArray seeded = seed.has(k) ? seed.getAsJsonArray(k).deepCopy() : new JsonArray();
            return seeded;
        });
    }

    private JsonElement keep(String collection, JsonObject body) {
        synchronized (posted) {
            posted(collection).add(body);
        }
        return result(new com.google.gson.JsonPrimitive(true));
    }

    private static JsonObject result(JsonElement value) {
        JsonObject o = new JsonObject();
        o.add("result", value);
        return o;
    }

    static double meters(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000, p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) query.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        JsonObject body = new JsonObject();
        try (InputStream in = ex.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) body = JsonParser.parseString(text).getAsJsonObject();
        }
        BiFunction<JsonObject, Map<String, String>, JsonElement> route = routes.get(path);
        byte[] out;
        int status;
        if (route == null) {
            status = 404;
            out = ("{\"error\":\"no such endpoint: " + path + "\"}").getBytes(StandardCharsets.UTF_8);
        } else {
            JsonElement answer;
            synchronized (this) {
                answer = route.apply(body, query);
            }
            status = 200;
            out = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}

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
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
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
    /** The app's Firestore documents as this server sees them (its own writes and the app's), by path. */
    private final Map<String, JsonObject> firestore = new HashMap<>();
    /** The Firebase Storage stand-in's objects (the bytes the app uploaded), by path. */
    private final Map<String, byte[]> storage = new java.util.concurrent.ConcurrentHashMap<>();

    private final Transit transit;
    /** Not the app's: how far the tests moved the stand-in's clock (/standin/clock), so that buses run when they look. */
    private long clockOffset;

    long now() {
        return System.currentTimeMillis() + clockOffset;
    }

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
        // the JDK's own TLS, whatever provider the host (Robolectric installs Conscrypt) put first
        javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, pass);
        javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS", "SunJSSE");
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

    /** Runs the stand-in in a process of its own until that process is ended. */
    public static void main(String[] args) throws InterruptedException {
        start();
        System.err.println("[standin] backend stand-in listening on 127.0.0.1:" + Integer.getInteger("fenrevo.backend.port", DEFAULT_PORT));
        Thread.currentThread().join();
    }

    public JsonObject seed() {
        return seed;
    }

    private void register() {
        routes.put("/json", (body, q) -> ipLocation());
        routes.put("/stops/getNearby", (body, q) -> result(near(seed.getAsJsonArray("stops"), body, "stop_lat", "stop_lon")));
        routes.put("/users/getConnectionHeartbeats", (body, q) -> result(near(heartbeats(), body, "lat", "lng")));
        routes.put("/users/sendConnectionHeartbeat", (body, q) -> keep("heartbeats", body));
        routes.put("/userReports/getNearby", (body, q) -> result(near(posted("userReports"), body, "lat", "lng")));
        routes.put("/userReports/getValidatedReports", (body, q) -> result(posted("userReports")));
        routes.put("/userReports/sendReport", (body, q) -> sendReport(body));
        routes.put("/userReports/getValidatedStopReports", (body, q) -> result(filter(posted("userReports"), "entity_id", str(body, "stop_id"))));
        // users, ranking, statistics
        routes.put("/users", (body, q) -> "DELETE".equals(method) ? deleteUser() : saveUser());
        routes.put("/firestore/changes", (body, q) -> result(changesSince(Integer.parseInt(q.getOrDefault("since", "0")))));
        routes.put("/firestore/write", (body, q) -> firestoreMirror(str(body, "path"), body.get("fields"), false));
        // not the app's: what the app posted to a collection, for the tests to read
        routes.put("/standin/kept", (body, q) -> result(posted(q.get("collection"))));
        routes.put("/standin/clock", (body, q) -> {
            clockOffset = body.has("now") ? body.get("now").getAsLong() - System.currentTimeMillis() : 0;
            return result(new com.google.gson.JsonPrimitive(now()));
        });
        routes.put("/users/getRanking", (body, q) -> result(ranking(body.has("city_id") ? body.get("city_id").getAsInt() : 0,
                body.has("limit") ? body.get("limit").getAsInt() : 10)));
        routes.put("/sustainability/getGeneralStatistics", (body, q) -> result(statistics()));
        routes.put("/users/sendEmailVerification", (body, q) -> keep("emailVerifications", body));
        routes.put("/users/pinChatMessage", (body, q) -> keep("pinnedChatMessages", body));
        routes.put("/users/unpinChatMessage", (body, q) -> keep("unpinnedChatMessages", body));
        routes.put("/users/bannedChatUser", (body, q) -> keep("bannedChatUsers", body));
        routes.put("/auth/getCustomToken", (body, q) -> {
            JsonObject o = new JsonObject();
            o.addProperty("customToken", "custom-" + (uid != null ? uid : "anonymous"));
            return o;
        });
        routes.put("/functions/claimMissionRewards", (body, q) -> claimMission(body.has("data") ? body.get("data") : body));
        // routines, feedback, surveys, ads, points
        routes.put("/routines/getByUser", (body, q) -> result(filter(posted("routines"), "user_id", uid)));
        routes.put("/routines", (body, q) -> saveRoutines(body));
        routes.put("/feedback/getQuestion", (body, q) -> result(seed.get("feedback_question")));
        // the survey's groups of transport types (name, colour, icon, the property its answer sets), for the seed's city
        routes.put("/cities/getSurveyTransportTypes", (body, q) -> result(config(body.get("city_id").getAsInt()).isJsonNull()
                ? com.google.gson.JsonNull.INSTANCE : seed.get("survey_transport_types")));
        routes.put("/cities/surveyTransportTypes", (body, q) -> keep("transportSurveys", body));
        routes.put("/sda/getByCity", (body, q) -> ads());
        routes.put("/sda/registerClick", (body, q) -> registerClick(body));
        routes.put("/rechargePoints/getByLocation", (body, q) -> result(within(seed.getAsJsonArray("recharge_points"), body, "latitude", "longitude")));
        routes.put("/pointsOfInterest", (body, q) -> keep("pointsOfInterest", body));
        routes.put("/realtimeFeed/vehiclePositionsByRoute", (body, q) -> result(transit.vehicles(body.get("route_id").getAsString(),
                body.get("direction_id").getAsInt(), now())));
        routes.put("/realtimeFeed/tripUpdates", (body, q) -> result(transit.tripUpdates(body.get("stop_id").getAsString(), now())));
        // web APIs called by host name
        routes.put("/api", (body, q) -> photon(q.getOrDefault("q", ""), q.getOrDefault("limit", "5")));
        routes.put("/places/v1/autosuggest", (body, q) -> hereSuggest(q.getOrDefault("q", ""), q.get("at"), q.getOrDefault("size", "20")));
        routes.put("/reverse", (body, q) -> reverse(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon"))));
        routes.put("/places/search", (body, q) -> places(q.getOrDefault("q", "")));
        // LoginActivity's provider token for the user's data (https://user-data.example)
        routes.put("/", (body, q) -> keep("userData", body));
        routes.put("/cities/getConfig", (body, q) -> result(config(body.has("city_id") ? body.get("city_id").getAsInt() : -1)));
        routes.put("/cities/getByLatLng", (body, q) -> result(configAt(body.get("lat").getAsDouble(), body.get("lng").getAsDouble())));
        routes.put("/countries/getAll", (body, q) -> result(seed.getAsJsonArray("countries")));
        routes.put("/cities/getAll", (body, q) -> result(cities(body)));
        routes.put("/cities/getData", (body, q) -> result(seed.getAsJsonObject("city").get("data_version")));
        routes.put("/routes/getByCity", (body, q) -> result(cityRoutes()));
        routes.put("/routes/getRoute", (body, q) -> result(transit.routeDetails(body.get("route_id").getAsString())));
        routes.put("/routes/getFrequencies", (body, q) -> result(transit.frequencies(body.get("route_id").getAsString(),
                body.has("shape_id") && !body.get("shape_id").isJsonNull() ? body.get("shape_id").getAsString() : null,
                body.has("direction_id") ? body.get("direction_id").getAsInt() : null)));
        routes.put("/stops/getStop", (body, q) -> {
            JsonObject stop = transit.stop(str(body, "stop_id"));
            return result(stop != null ? stop : com.google.gson.JsonNull.INSTANCE);
        });
        routes.put("/stops/getArrivals", (body, q) -> result(transit.arrivals(body.get("stop_id").getAsString(), now())));
        routes.put("/trips/getByPoint", (body, q) -> result(transit.tripsByPoint(body.get("lat").getAsDouble(), body.get("lng").getAsDouble(),
                body.has("radius") ? body.get("radius").getAsDouble() : 25)));
        routes.put("/tripPlanner/getTripsDetails", (body, q) -> result(transit.tripsDetails(body.getAsJsonArray("shapes"))));
        routes.put("/tripPlanner/findTrips", (body, q) -> {
            keep("tripSearches", body.deepCopy()); // the planner's requests, for the tests to read
            long when = body.has("timestamp") ? body.get("timestamp").getAsLong() : System.currentTimeMillis();
            JsonObject o = new JsonObject();
            o.add("itineraries", transit.plan(body.get("lat_from").getAsDouble(), body.get("lng_from").getAsDouble(),
                    body.get("lat_to").getAsDouble(), body.get("lng_to").getAsDouble(), when, 5));
            return result(o);
        });
    }

    // ---- endpoints ----

    /** The request being answered (set under the server's lock). */
    private String method;
    private String uid;
    /** The account's e-mail in the ID token (none for a guest). */
    private String email;

    /** The claims of a Bearer ID token (the Auth stand-in's unsigned JWT), or none. */
    private static JsonObject claimsOf(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        String[] parts = authorization.substring(7).split("\\.");
        if (parts.length < 2) return null;
        try {
            return JsonParser.parseString(new String(java.util.Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The user id in a Bearer ID token. */
    private static String uidOf(String authorization) {
        JsonObject claims = claimsOf(authorization);
        if (claims == null) return null;
        return claims.has("user_id") ? claims.get("user_id").getAsString() : claims.has("sub") ? claims.get("sub").getAsString() : null;
    }

    /** The e-mail in a Bearer ID token, if its account has one. */
    private static String emailOf(String authorization) {
        JsonObject claims = claimsOf(authorization);
        return claims == null ? null : str(claims, "email");
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static JsonArray filter(JsonArray items, String key, String value) {
        JsonArray out = new JsonArray();
        for (JsonElement e : items) if (value != null && value.equals(str(e.getAsJsonObject(), key))) out.add(e);
        return out;
    }

    /** userReports/sendReport: kept flat (id, lat/lng, author, time), found later by getNearby. */
    private JsonElement sendReport(JsonObject body) {
        JsonObject r = (body.has("user_report") ? body.getAsJsonObject("user_report") : body).deepCopy();
        String id = "r" + (posted("userReports").size() + 1);
        r.addProperty("id", id);
        if (r.has("report_location")) {
            r.add("lat", r.getAsJsonObject("report_location").get("lat"));
            r.add("lng", r.getAsJsonObject("report_location").get("lng"));
        }
        if (uid != null) r.addProperty("user_id", uid);
        r.addProperty("created_at", System.currentTimeMillis());
        posted("userReports").add(r);
        JsonObject o = result(new com.google.gson.JsonPrimitive(200));
        o.addProperty("report_id", id);
        return o;
    }

    /** POST users/: the signed-in user's document users/<uid> is made once, with the account's e-mail, a provisional u# nickname and no points yet. */
    private JsonElement saveUser() {
        if (uid != null && filter(posted("firestore"), "path", "users/" + uid).size() == 0) {
            JsonObject doc = new JsonObject();
            doc.addProperty("user_id", uid);
            doc.addProperty("nickname", "u#" + uid.substring(0, Math.min(8, uid.length())));
            doc.addProperty("score", 0);
            if (email != null) doc.addProperty("email", email);
            firestoreWrite("users/" + uid, doc);
        }
        return result(new com.google.gson.JsonPrimitive(200));
    }

    /** A write of the server to the app's Firestore (fields merged in; null deletes), which its Firestore stand-in pulls. */
    private void firestoreWrite(String path, JsonObject fields) {
        JsonObject change = new JsonObject();
        change.addProperty("path", path);
        change.add("fields", fields);
        posted("firestore").add(change);
        firestoreMirror(path, fields, true);
    }

    /** A document written (merged, or replaced as the app's whole document; null deletes) in this server's view of Firestore. */
    private JsonElement firestoreMirror(String path, JsonElement fields, boolean merge) {
        if (fields == null || fields.isJsonNull()) firestore.remove(path);
        else if (merge && firestore.containsKey(path)) fields.getAsJsonObject().entrySet().forEach(e -> firestore.get(path).add(e.getKey(), e.getValue()));
        else firestore.put(path, fields.getAsJsonObject().deepCopy());
        return result(new com.google.gson.JsonPrimitive(true));
    }

    private JsonArray changesSince(int since) {
        JsonArray out = new JsonArray();
        for (int i = since; i < posted("firestore").size(); i++) out.add(posted("firestore").get(i));
        return out;
    }

    private JsonElement deleteUser() {
        boolean known = uid != null;
        if (known) keep("deletedUsers", new JsonObject());
        if (known) firestoreWrite("users/" + uid, null);
        return result(new com.google.gson.JsonPrimitive(known));
    }

    /** users/getRanking: the seed's players of the city (0: all cities) by score, the first three on the podium. */
    private JsonArray ranking(int cityId, int limit) {
        List<JsonObject> players = new java.util.ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray("players")) {
            JsonObject p = e.getAsJsonObject();
            if (cityId == 0 || p.get("city_id").getAsInt() == cityId) players.add(p.deepCopy());
        }
        // the app's users with points, at the level of the seed's player they reach (else the lowest)
        for (Map.Entry<String, JsonObject> e : firestore.entrySet()) {
            JsonObject u = e.getValue();
            if (!e.getKey().matches("users/[^/]+") || !u.has("score") || u.get("score").getAsLong() <= 0) continue;
            if (cityId != 0 && !String.valueOf(cityId).equals(str(u, "city_id"))) continue;
            long score = u.get("score").getAsLong();
            JsonObject level = null, lowest = null;
            for (JsonElement s : seed.getAsJsonArray("players")) {
                JsonObject p = s.getAsJsonObject();
                long need = p.get("score").getAsLong();
                if (lowest == null || need < lowest.get("score").getAsLong()) lowest = p;
                if (need <= score && (level == null || need > level.get("score").getAsLong())) level = p;
            }
            if (level == null) level = lowest;
            JsonObject p = new JsonObject();
            p.addProperty("id", e.getKey().substring("users/".length()));
            p.addProperty("nickname", str(u, "nickname"));
            p.addProperty("photo_url", u.has("photo_url") ? str(u, "photo_url") : "");
            p.add("level_name", level.get("level_name"));
            p.add("level_color", level.get("level_color"));
            p.add("score", u.get("score"));
            players.add(p);
        }
        players.sort((a, b) -> Long.compare(b.get("score").getAsLong(), a.get("score").getAsLong()));
        JsonArray out = new JsonArray();
        for (int i = 0; i < players.size() && i < limit; i++) {
            JsonObject p = players.get(i);
            p.addProperty("podium", i + 1);
            p.remove("city_id");
            out.add(p);
        }
        return out;
    }

    /** sustainability/getGeneralStatistics: the distance between the user's posted heartbeats, and what it saved. */
    private JsonElement statistics() {
        double transit = 0;
        JsonObject last = null;
        for (JsonElement e : posted("heartbeats")) {
            JsonObject h = e.getAsJsonObject();
            if (uid != null && !uid.equals(str(h, "user_id"))) continue;
            if (last != null && h.has("lat") && last.has("lat"))
                transit += meters(last.get("lat").getAsDouble(), last.get("lng").getAsDouble(), h.get("lat").getAsDouble(), h.get("lng").getAsDouble());
            last = h;
        }
        int km = (int) Math.round(transit / 1000);
        JsonObject distance = new JsonObject();
        distance.addProperty("total", km);
        distance.addProperty("walk", 0);
        distance.addProperty("transit", km);
        distance.add("routes", new JsonArray());
        JsonObject saved = new JsonObject();
        saved.addProperty("time", 0);
        saved.addProperty("money", 0);
        saved.addProperty("co2", (int) Math.round(km * 0.12)); // kg of CO2 a car would have emitted
        saved.addProperty("trees", km / 100);
        JsonObject o = new JsonObject();
        o.add("distance_traveled", distance);
        o.add("saved", saved);
        return o;
    }

    /** The claimMissionRewards callable: the mission's points go to the user's score once. */
    private JsonElement claimMission(JsonElement data) {
        JsonObject mission = data.isJsonPrimitive() ? JsonParser.parseString(data.getAsString()).getAsJsonObject() : data.getAsJsonObject();
        String missionId = str(mission, "mission_id");
        for (JsonElement e : posted("claims"))
            if (missionId != null && missionId.equals(str(e.getAsJsonObject(), "mission_id")) && uid != null && uid.equals(str(e.getAsJsonObject(), "user_id")))
                return result(new com.google.gson.JsonPrimitive(false));
        JsonObject claim = new JsonObject();
        claim.addProperty("mission_id", missionId);
        claim.addProperty("user_id", uid);
        claim.add("reward_points", mission.get("reward_points"));
        posted("claims").add(claim);
        JsonObject score = new JsonObject();
        score.addProperty("score", filter(posted("claims"), "user_id", uid).asList().stream()
                .mapToLong(c -> c.getAsJsonObject().get("reward_points").getAsLong()).sum());
        firestoreWrite("users/" + uid, score);
        JsonObject progress = new JsonObject();
        progress.add("claimed_missions", filter(posted("claims"), "user_id", uid));
        firestoreWrite("global/users/mission_progress/" + uid, progress);
        return result(new com.google.gson.JsonPrimitive(true));
    }

    /** PUT routines/: the user's routines replace the earlier ones; each gets an id. */
    private JsonElement saveRoutines(JsonObject body) {
        JsonArray mine = posted("routines");
        for (int i = mine.size() - 1; i >= 0; i--)
            if (uid != null && uid.equals(str(mine.get(i).getAsJsonObject(), "user_id"))) mine.remove(i);
        JsonArray out = new JsonArray();
        if (body.has("routines")) for (JsonElement e : body.getAsJsonArray("routines")) {
            if (e.isJsonNull()) continue;
            JsonObject r = e.getAsJsonObject().deepCopy();
            r.addProperty("id", mine.size() + 1);
            r.addProperty("user_id", uid);
            if (body.has("city_id")) r.add("city_id", body.get("city_id"));
            mine.add(r);
            JsonObject ack = new JsonObject();
            ack.add("routine_id", r.get("id"));
            ack.add("arrive_by", r.get("arrive_by"));
            out.add(ack);
        }
        return result(out);
    }

    /** sda/getByCity: the seed's ads as the JSON text the app parses, with their rotation times. */
    private JsonElement ads() {
        JsonObject o = new JsonObject();
        o.addProperty("ads", seed.getAsJsonArray("ads").toString());
        o.add("rotationTime", seed.getAsJsonArray("ads_rotation_time"));
        return result(o);
    }

    /** routes/getByCity: the seed's lines as the lines list reads them (the colour as "#RRGGBB"), without their trips. */
    private JsonArray cityRoutes() {
        JsonArray out = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("routes")) {
            JsonObject r = e.getAsJsonObject().deepCopy();
            r.remove("trips");
            r.addProperty("route_color", "#" + r.get("route_color").getAsString());
            out.add(r);
        }
        return out;
    }

    private JsonElement photon(String text, String limit) {
        JsonArray features = new JsonArray();
        // a blank text (the app still appends ", <city>") finds nothing, as photon answers it
        for (JsonElement e : text.split(",")[0].isBlank() ? new JsonArray() : places(text).getAsJsonArray()) {
            if (features.size() >= Integer.parseInt(limit)) break;
            JsonObject p = e.getAsJsonObject();
            JsonObject f = new JsonObject();
            JsonObject geometry = new JsonObject();
            JsonArray coords = new JsonArray();
            coords.add(p.get("lng"));
            coords.add(p.get("lat"));
            geometry.addProperty("type", "Point");
            geometry.add("coordinates", coords);
            JsonObject props = new JsonObject();
            props.add("name", p.get("name"));
            props.add("street", p.get("address"));
            props.addProperty("osm_id", p.get("id").getAsString().hashCode() & 0x7fffffff); // photon's ids are numbers of its own
            props.add("osm_value", p.get("category"));
            props.addProperty("city", seed.getAsJsonObject("city").get("name").getAsString());
            f.addProperty("type", "Feature");
            f.add("geometry", geometry);
            f.add("properties", props);
            features.add(f);
        }
        JsonObject o = new JsonObject();
        o.addProperty("type", "FeatureCollection");
        o.add("features", features);
        return o;
    }

    /** HERE autosuggest: the seed's places matching the text, at most [size], with their distance from [at] (lat,lng) in metres. */
    private JsonElement hereSuggest(String text, String at, String size) {
        JsonArray results = new JsonArray();
        // a blank text finds nothing, as HERE answers it
        for (JsonElement e : text.isBlank() ? new JsonArray() : places(text).getAsJsonArray()) {
            if (results.size() >= Integer.parseInt(size)) break;
            JsonObject p = e.getAsJsonObject();
            JsonObject r = new JsonObject();
            r.add("id", p.get("id"));
            r.add("title", p.get("name"));
            r.add("vicinity", p.get("address"));
            r.addProperty("resultType", "place");
            r.add("category", p.get("category"));
            if (at != null) r.addProperty("distance", Math.round(meters(Double.parseDouble(at.split(",")[0]), Double.parseDouble(at.split(",")[1]),
                    p.get("lat").getAsDouble(), p.get("lng").getAsDouble())));
            JsonArray position = new JsonArray();
            position.add(p.get("lat"));
            position.add(p.get("lng"));
            r.add("position", position);
            results.add(r);
        }
        JsonObject o = new JsonObject();
        o.add("results", results);
        return o;
    }

    /** Reverse geocoding: the street of the nearest seed place, named when the point is on it (within 50 m). */
    private JsonElement reverse(double lat, double lng) {
        JsonObject best = null;
        double bestM = Double.MAX_VALUE;
        for (JsonElement e : seed.getAsJsonArray("places")) {
            JsonObject p = e.getAsJsonObject();
            double m = meters(lat, lng, p.get("lat").getAsDouble(), p.get("lng").getAsDouble());
            if (m < bestM) {
                bestM = m;
                best = p;
            }
        }
        JsonObject o = new JsonObject();
        JsonObject address = new JsonObject();
        String street = best.get("address").getAsString();
        String number = street.replaceAll("^.*?(\\d+)\\s*$", "$1");
        address.addProperty("road", street.replaceAll("\\s*\\d+\\s*$", ""));
        if (!number.equals(street)) address.addProperty("house_number", number);
        address.addProperty("city", seed.getAsJsonObject("city").get("name").getAsString());
        if (bestM <= 50) o.add("name", best.get("name"));
        o.addProperty("display_name", (bestM <= 50 ? best.get("name").getAsString() + ", " : "") + street);
        o.add("address", address);
        return o;
    }

    /** citybik.es: the seed's bike stations as the network's stations. */
    private JsonElement bikeNetwork() {
        JsonObject network = new JsonObject();
        network.add("stations", seed.getAsJsonArray("bike_stations"));
        JsonObject o = new JsonObject();
        o.add("network", network);
        return o;
    }

    /** Moto-taxi rides: drivers from the seed, fares by distance, rides kept as the app requests and cancels them. */
    private JsonElement taxi(String action, JsonObject body, Map<String, String> q) {
        JsonObject taxi = seed.getAsJsonObject("taxi");
        switch (action) {
            case "getTaxiDriverHeartbeats": {
                double lat = Double.parseDouble(q.get("lat")), lng = Double.parseDouble(q.get("lng"));
                JsonArray out = new JsonArray();
                for (JsonElement e : taxi.getAsJsonArray("drivers")) {
                    JsonObject d = e.getAsJsonObject().deepCopy();
                    d.addProperty("distance", meters(lat, lng, d.get("lat").getAsDouble(), d.get("lng").getAsDouble()));
                    out.add(d);
                }
                return result(out);
            }
            case "getTaxiRideDetails": {
                double km = body.has("distance_in_meters") ? body.get("distance_in_meters").getAsDouble() / 1000 : 0;
                JsonObject o = new JsonObject();
                // a pickup outside the drivers' area: an error code in place of the fare
                JsonObject area = taxi.getAsJsonObject("coverage");
                double plat = body.get("pickup_lat").getAsDouble(), plng = body.get("pickup_lng").getAsDouble();
                if (plat < area.get("south").getAsDouble() || plat > area.get("north").getAsDouble()
                        || plng < area.get("west").getAsDouble() || plng > area.get("east").getAsDouble()) {
                    o.addProperty("response_code", 1);
                    return o;
                }
                o.addProperty("pickup_zone_id", 1);
                o.addProperty("dropoff_zone_id", 1);
                o.addProperty("cost", Math.round(taxi.get("base_fare").getAsDouble() + km * taxi.get("fare_per_km").getAsDouble()));
                return o;
            }
            case "request": {
                JsonObject ride = body.deepCopy();
                long id = posted("taxiRides").size() + 1;
                ride.addProperty("taxi_ride_id", id);
                ride.addProperty("ride_state", "requested");
                posted("taxiRides").add(ride);
                JsonObject o = new JsonObject();
                o.addProperty("taxi_ride_id", id);
                return o;
            }
            case "cancel": {
                for (JsonElement e : posted("taxiRides"))
                    if (e.getAsJsonObject().get("taxi_ride_id").getAsString().equals(str(body, "taxi_ride_id"))) {
                        e.getAsJsonObject().addProperty("ride_state", "canceled");
                        e.getAsJsonObject().add("reason_id", body.get("reason_id"));
                        e.getAsJsonObject().add("other_reason_text", body.get("other_reason_text"));
                    }
                JsonObject state = new JsonObject();
                state.addProperty("ride_state", "canceled");
                return result(state);
            }
            case "getDriverLocation": {
                // the nearest driver to the ride's pickup point, at the driver's pace
                for (JsonElement e : posted("taxiRides")) {
                    JsonObject ride = e.getAsJsonObject();
                    if (!ride.get("taxi_ride_id").getAsString().equals(q.get("taxi_ride_id")) || "canceled".equals(str(ride, "ride_state"))) continue;
                    double plat = ride.get("pickup_lat").getAsDouble(), plng = ride.get("pickup_lng").getAsDouble();
                    JsonObject best = null;
                    double bestM = Double.MAX_VALUE;
                    for (JsonElement d : taxi.getAsJsonArray("drivers")) {
                        double m = meters(plat, plng, d.getAsJsonObject().get("lat").getAsDouble(), d.getAsJsonObject().get("lng").getAsDouble());
                        if (m < bestM) {
                            bestM = m;
                            best = d.getAsJsonObject();
                        }
                    }
                    JsonObject o = new JsonObject();
                    o.add("lat", best.get("lat"));
                    o.add("lng", best.get("lng"));
                    o.addProperty("driver_to_pickup_duration", Math.round(bestM / best.get("speed").getAsDouble()));
                    return o;
                }
                return new com.google.gson.JsonPrimitive(403);
            }
            default:
                return result(new com.google.gson.JsonPrimitive(404));
        }
    }

    /** The city's own arrivals API (siguientesParada): the next departures at a stop (epoch ms) by line, "real" for the buses on the road. */
    private JsonElement nextAtStop(String stopId) {
        JsonArray out = new JsonArray();
        for (JsonElement e : transit.arrivals(stopId, now())) {
            JsonObject a = e.getAsJsonObject();
            JsonArray times = a.getAsJsonArray("next_scheduled_arrivals");
            int live = a.has("next_realtime_arrivals") ? a.getAsJsonArray("next_realtime_arrivals").size() : 0;
            for (int i = 0; i < times.size(); i++) {
                JsonObject n = new JsonObject();
                n.addProperty("real", i < live);
                n.add("variante", a.getAsJsonObject("trip").getAsJsonObject("route").get("route_short_name"));
                n.addProperty("time", times.get(i).getAsLong());
                n.addProperty("accesibilidad", false);
                out.add(n);
            }
        }
        return out;
    }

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

    /** The configuration of the city whose map bounds hold the point (city id -1 where no city is served). */
    private JsonElement configAt(double lat, double lng) {
        for (JsonElement e : seed.getAsJsonArray("configs")) {
            JsonObject m = e.getAsJsonObject().getAsJsonObject("map_conf");
            if (lat >= m.get("map_southwest_lat").getAsDouble() && lat <= m.get("map_northeast_lat").getAsDouble()
                    && lng >= m.get("map_southwest_lng").getAsDouble() && lng <= m.get("map_northeast_lng").getAsDouble()) return e;
        }
        // no city there: a configuration without a city (id -1), which the app reads as "city not available"
        JsonObject none = new JsonObject();
        none.addProperty("city_id", -1);
        return none;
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

    /** Items of the body's city within the body's radius (metres) of its point. */
    private JsonArray within(JsonArray items, JsonObject body, String latKey, String lngKey) {
        JsonArray out = new JsonArray();
        double lat = body.get("lat").getAsDouble(), lng = body.get("lng").getAsDouble(), radius = body.get("radius").getAsDouble();
        for (JsonElement e : items) {
            JsonObject o = e.getAsJsonObject();
            if (body.has("city_id") && o.has("city_id") && o.get("city_id").getAsInt() != body.get("city_id").getAsInt()) continue;
            if (meters(lat, lng, o.get(latKey).getAsDouble(), o.get(lngKey).getAsDouble()) <= radius) out.add(o);
        }
        return out;
    }

    /** sda/registerClick: a click on one of the seed's ads is kept (true); an unknown ad isn't (false). */
    private JsonElement registerClick(JsonObject body) {
        for (JsonElement e : seed.getAsJsonArray("ads"))
            if (body.has("ads_id") && e.getAsJsonObject().get("ad_id").getAsInt() == body.get("ads_id").getAsInt()) return keep("adClicks", body);
        return result(new com.google.gson.JsonPrimitive(false));
    }

    private JsonElement places(String text) {
        JsonArray out = new JsonArray();
        String needle = folded(text);
        for (JsonElement e : seed.getAsJsonArray("places")) {
            JsonObject p = e.getAsJsonObject();
            String hay = folded(p.get("name").getAsString() + " " + p.get("address").getAsString() + " "
                    + seed.getAsJsonObject("city").get("name").getAsString());
            // every word of the text (a photon query also names the city after a comma)
            if (Arrays.stream(needle.split("[\\s,]+")).allMatch(hay::contains)) out.add(p);
        }
        return out;
    }

    // ---- helpers ----

    /** Lower case without accents, as the search services match ("Solis" finds "Solís"). */
    private static String folded(String text) {
        return java.text.Normalizer.normalize(text, java.text.Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }

    private JsonArray posted(String collection) {
        return posted.computeIfAbsent(collection, k -> {
            JsonArray seeded = seed.has(k) ? seed.getAsJsonArray(k).deepCopy() : new JsonArray();
            return seeded;
        });
    }

    /**
     * Each rider's latest heartbeat, each with the address of its marker's icon (the one icon the seed has for riders).
     * A rider on a trip sends the position inside "trip_heartbeat" (TripCompanionService), the map sends it flat.
     */
    private JsonArray heartbeats() {
        Map<String, JsonObject> latest = new LinkedHashMap<>();
        for (JsonElement e : posted("heartbeats")) {
            JsonObject sent = e.getAsJsonObject();
            JsonObject h = (sent.has("trip_heartbeat") ? sent.getAsJsonObject("trip_heartbeat") : sent).deepCopy();
            if (sent.has("user_id")) h.add("user_id", sent.get("user_id"));
            h.addProperty("custom_marker_url", "https://fenrevo.test:8089/icons/rider.png");
            latest.remove(str(h, "user_id"));
            latest.put(str(h, "user_id"), h);
        }
        JsonArray out = new JsonArray();
        latest.values().forEach(out::add);
        return out;
    }

    private JsonElement keep(String collection, JsonObject body) {
        synchronized (posted) {
            if (uid != null && !body.has("user_id")) body.addProperty("user_id", uid);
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

    /** The card company's captcha: the code of the image it gave last; a balance call uses it up, right or wrong. */
    private volatile String captcha;

    /** A new captcha: five digits, drawn as plain segments (no fonts needed) into a PNG. */
    private void captchaImage(HttpExchange ex) throws IOException {
        String code = String.valueOf(10000 + new java.util.Random().nextInt(90000));
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(170, 60, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 170; x++) for (int y = 0; y < 60; y++) img.setRGB(x, y, 0xffffff);
        // segments a..g (top, upper right, lower right, bottom, lower left, upper left, middle) as x, y, w, h
        int[][] segment = {{0, 0, 20, 4}, {16, 0, 4, 22}, {16, 20, 4, 20}, {0, 36, 20, 4}, {0, 20, 4, 20}, {0, 0, 4, 22}, {0, 18, 20, 4}};
        int[] lit = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};
        for (int i = 0; i < code.length(); i++) {
            for (int s = 0; s < 7; s++) {
                if ((lit[code.charAt(i) - '0'] & (1 << s)) == 0) continue;
                int[] r = segment[s];
                for (int x = 0; x < r[2]; x++) for (int y = 0; y < r[3]; y++) img.setRGB(15 + 30 * i + r[0] + x, 10 + r[1] + y, 0x1a237e);
            }
        }
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", png);
        captcha = code;
        ex.getResponseHeaders().add("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.size());
        try (OutputStream os = ex.getResponseBody()) {
            os.write(png.toByteArray());
        }
    }

    /** A transit card's balance as the card company's API gives it (error 1: wrong captcha, 2: no such card number). */
    private JsonElement cardBalance(String cardId, String code) {
        JsonObject o = new JsonObject();
        boolean solved = code.equals(captcha);
        captcha = null;
        if (!solved) {
            o.addProperty("error", 1);
            return o;
        }
        for (JsonElement c : seed.getAsJsonArray("cards")) {
            if (!cardId.equals(str(c.getAsJsonObject(), "card_id"))) continue;
            JsonObject saldo = new JsonObject();
            saldo.add("saldo", c.getAsJsonObject().get("balance"));
            JsonArray saldos = new JsonArray();
            saldos.add(saldo);
            o.addProperty("error", 0);
            o.add("saldos", saldos);
            o.add("fechaSaldo", c.getAsJsonObject().get("balance_date"));
            return o;
        }
        o.addProperty("error", 2);
        return o;
    }

    /**
     * Bytes, not JSON: Storage objects (/storage/<path>: a POST keeps the body, a GET gives it back) and the seed's
     * icons (/icons/<name>.png, the PNG kept under that name in the seed's "icons").
     */
    private void file(HttpExchange ex, String path) throws IOException {
        byte[] out;
        if (path.startsWith("/icons/")) {
            JsonElement icon = seed.getAsJsonObject("icons").get(path.substring(7).replaceAll("\\.png$", ""));
            out = icon == null ? null : java.util.Base64.getDecoder().decode(icon.getAsString());
            ex.getResponseHeaders().add("Content-Type", "image/png");
        } else if ("POST".equals(ex.getRequestMethod())) {
            try (InputStream in = ex.getRequestBody()) {
                storage.put(path, in.readAllBytes());
            }
            out = new byte[0];
        } else {
            out = storage.get(path);
        }
        ex.sendResponseHeaders(out == null ? 404 : 200, out == null || out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (out != null) os.write(out);
        }
    }

    /** The web pages the app links to (terms, privacy, a push's default page, the card recharge), each a plain page, by path. */
    private static final Map<String, String> PAGES = Map.of("/terms", "Términos y condiciones", "/privacy", "Política de privacidad",
            "/", "Fenrevo", "/cards/recharge", "Recargá tu tarjeta", "/share.png", "");

    /** GET of a page the app links to: plain HTML with its title; /share.png, the image shared with a report, a plain one. */
    private void page(HttpExchange ex, String path) throws IOException {
        byte[] out;
        if (path.endsWith(".png")) {
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(600, 315, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = image.createGraphics();
            g.setColor(new java.awt.Color(0x3F51B5));
            g.fillRect(0, 0, 600, 315);
            g.dispose();
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(image, "png", png);
            out = png.toByteArray();
            ex.getResponseHeaders().add("Content-Type", "image/png");
        } else {
            String title = PAGES.get(path);
            out = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
                    + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        }
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        if (path.equals("/cards/captcha")) {
            captchaImage(ex);
            return;
        }
        if (path.startsWith("/storage/") || path.startsWith("/icons/")) {
            file(ex, path);
            return;
        }
        if ("GET".equals(ex.getRequestMethod()) && PAGES.containsKey(path)) {
            page(ex, path);
            return;
        }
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
        BiFunction<JsonObject, Map<String, String>, JsonElement> route = routes.get(path.trim());
        if (route == null && path.matches("/cities/\\d+/taxiRides/\\w+")) {
            String action = path.substring(path.lastIndexOf('/') + 1);
            route = (b, q) -> taxi(action, b, q);
        }
        if (route == null && path.startsWith("/feedback/")) route = (b, q) -> keep("feedback", b);
        if (route == null && path.startsWith("/v2/networks/")) route = (b, q) -> bikeNetwork();
        if (route == null && path.startsWith("/cards/balance/")) {
            String[] parts = path.split("/");
            route = (b, q) -> cardBalance(parts[3], parts.length > 4 ? parts[4] : "");
        }
        // not the app's: the code of the captcha last given, for the tests to type
        if (route == null && path.equals("/standin/captcha")) route = (b, q) -> result(new com.google.gson.JsonPrimitive(String.valueOf(captcha)));
        if (route == null && path.startsWith("/transporteRest/siguientesParada/")) {
            String stopId = path.substring(path.lastIndexOf('/') + 1);
            route = (b, q) -> nextAtStop(stopId);
        }
        byte[] out;
        int status;
        if (route == null) {
            status = 404;
            out = ("{\"error\":\"no such endpoint: " + path + "\"}").getBytes(StandardCharsets.UTF_8);
        } else {
            JsonElement answer;
            synchronized (this) {
                method = ex.getRequestMethod();
                uid = uidOf(ex.getRequestHeaders().getFirst("Authorization"));
                email = emailOf(ex.getRequestHeaders().getFirst("Authorization"));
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

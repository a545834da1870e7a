/*
 * Part of the backend stand-in (see BackendServer): the seed city's lines computed for the app's calls — route
 * details with shapes and stops, frequencies, scheduled arrivals at a stop, the lines near a point, and a trip
 * planner that walks to a stop, rides one line and walks to the destination.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class Transit {

    static final ZoneId ZONE = ZoneId.of("America/Montevideo");
    static final double BUS_SPEED = 5.0;   // m/s
    static final double WALK_SPEED = 1.2;  // m/s
    static final double WALK_DETOUR = 1.3; // street distance over straight distance

    private final JsonObject seed;

    Transit(JsonObject seed) {
        this.seed = seed;
    }

    // ---- lookups ----

    JsonObject stop(String id) {
        for (JsonElement e : seed.getAsJsonArray("stops"))
            if (e.getAsJsonObject().get("stop_id").getAsString().equals(id)) return e.getAsJsonObject();
        return null;
    }

    JsonObject route(String routeId) {
        for (JsonElement e : seed.getAsJsonArray("routes"))
            if (e.getAsJsonObject().get("route_id").getAsString().equals(routeId)) return e.getAsJsonObject();
        return null;
    }

    private List<JsonObject> trips() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement r : seed.getAsJsonArray("routes"))
            for (JsonElement t : r.getAsJsonObject().getAsJsonArray("trips")) {
                JsonObject trip = t.getAsJsonObject().deepCopy();
                trip.addProperty("route_id", r.getAsJsonObject().get("route_id").getAsString());
                out.add(trip);
            }
        return out;
    }

    private JsonObject frequency(String tripId) {
        for (JsonElement e : seed.getAsJsonArray("frequencies"))
            if (e.getAsJsonObject().get("trip_id").getAsString().equals(tripId)) return e.getAsJsonObject();
        return null;
    }

    private static double lat(JsonObject stop) {
        return Double.parseDouble(stop.get("stop_lat").getAsString());
    }

    private static double lng(JsonObject stop) {
        return Double.parseDouble(stop.get("stop_lon").getAsString());
    }

    private List<JsonObject> tripStops(JsonObject trip) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement id : trip.getAsJsonArray("stops")) out.add(stop(id.getAsString()));
        return out;
    }

    /** Seconds from the trip's first stop to its stop at [index], at bus speed. */
    private double offsetSecs(List<JsonObject> stops, int index) {
        double m = 0;
        for (int i = 1; i <= index; i++)
            m += BackendServer.meters(lat(stops.get(i - 1)), lng(stops.get(i - 1)), lat(stops.get(i)), lng(stops.get(i)));
        return m / BUS_SPEED;
    }

    private JsonObject routeSummary(JsonObject route) {
        JsonObject r = new JsonObject();
        for (String k : new String[]{"route_id", "agency_id", "route_short_name", "route_long_name", "route_desc", "route_type", "route_color", "route_sort_order", "transport_type"})
            if (route.has(k)) r.add(k, route.get(k));
        return r;
    }

    private JsonArray stopsJson(List<JsonObject> stops) {
        JsonArray out = new JsonArray();
        for (int i = 0; i < stops.size(); i++) {
            JsonObject s = stops.get(i).deepCopy();
            s.addProperty("stop_order", i);
            out.add(s);
        }
        return out;
    }

    private JsonObject tripJson(JsonObject trip, JsonObject route) {
        JsonObject t = new JsonObject();
        t.addProperty("trip_id", trip.get("trip_id").getAsString());
        t.addProperty("route_id", route.get("route_id").getAsString());
        t.addProperty("shape_id", trip.get("shape_id").getAsString());
        t.addProperty("trip_headsign", trip.get("trip_headsign").getAsString());
        t.addProperty("direction_id", trip.get("direction_id").getAsInt());
        t.addProperty("shape", Polyline.encode(points(tripStops(trip))));
        t.add("route", routeSummary(route));
        return t;
    }

    private static List<double[]> points(List<JsonObject> stops) {
        List<double[]> pts = new ArrayList<>();
        for (JsonObject s : stops) pts.add(new double[]{lat(s), lng(s)});
        return pts;
    }

    // ---- endpoints ----

    /** routes/getRoute: the route with its trips, each with its shape and its stops in order. */
    JsonElement routeDetails(String routeId) {
        JsonObject route = route(routeId);
        if (route == null) return com.google.gson.JsonNull.INSTANCE;
        JsonObject out = route.deepCopy();
        JsonArray trips = new JsonArray();
        for (JsonElement e : route.getAsJsonArray("trips")) {
            JsonObject trip = e.getAsJsonObject().deepCopy();
            trip.addProperty("route_id", routeId);
            JsonObject t = tripJson(trip, route);
            t.add("stops", stopsJson(tripStops(trip)));
            t.add("reports_affected", new JsonArray());
            trips.add(t);
        }
        out.add("trips", trips);
        return out;
    }

    /** routes/getFrequencies: the frequencies of the route's trip on that shape (or direction). */
    JsonArray frequencies(String routeId, String shapeId, Integer directionId) {
        JsonArray out = new JsonArray();
        for (JsonObject trip : trips()) {
            if (!trip.get("route_id").getAsString().equals(routeId)) continue;
            boolean match = shapeId != null ? trip.get("shape_id").getAsString().equals(shapeId)
                    : directionId == null || trip.get("direction_id").getAsInt() == directionId;
            JsonObject f = frequency(trip.get("trip_id").getAsString());
            if (match && f != null) out.add(f);
        }
        return out;
    }

    /** stops/getArrivals: the next scheduled departures of every trip that serves the stop, soonest first, and its buses on the road. */
    JsonArray arrivals(String stopId, long nowMs) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject trip : trips()) {
            List<JsonObject> stops = tripStops(trip);
            int idx = -1;
            for (int i = 0; i < stops.size() - 1; i++) if (stops.get(i).get("stop_id").getAsString().equals(stopId)) idx = i;
            if (idx < 0) continue;
            double offset = offsetSecs(stops, idx);
            List<Long> next = departures(trip, offset, nowMs, 3);
            if (next.isEmpty()) continue;
            JsonObject a = new JsonObject();
            a.add("trip", tripJson(trip, route(trip.get("route_id").getAsString())));
            a.addProperty("arrival_time", DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochMilli(next.get(0)).atZone(ZONE)));
            // realtime: the buses already on the road (left the first stop) that have not passed this one, ms until each
            JsonArray live = new JsonArray();
            for (long at : next) if (at - (long) (offset * 1000) <= nowMs) live.add(at - nowMs);
            a.addProperty("is_realtime", live.size() > 0);
            if (live.size() > 0) {
                a.add("next_realtime_arrivals", live);
                a.addProperty("bus_distance", live.get(0).getAsLong() / 1000.0 * BUS_SPEED);
            }
            JsonArray times = new JsonArray();
            next.forEach(times::add);
            a.add("next_scheduled_arrivals", times);
            list.add(a);
        }
        list.sort(Comparator.comparingLong(a -> a.getAsJsonArray("next_scheduled_arrivals").get(0).getAsLong()));
        JsonArray out = new JsonArray();
        list.forEach(out::add);
        return out;
    }

    /** The next [count] times (ms) a trip running at its frequency passes a point [offset] seconds from its start. */
    List<Long> departures(JsonObject trip, double offset, long nowMs, int count) {
        List<Long> out = new ArrayList<>();
        JsonObject f = frequency(trip.get("trip_id").getAsString());
        if (f == null) return out;
        LocalDate today = Instant.ofEpochMilli(nowMs).atZone(ZONE).toLocalDate();
        for (int day = 0; day < 2 && out.size() < count; day++) {
            ZonedDateTime start = ZonedDateTime.of(today.plusDays(day), LocalTime.parse(f.get("start_time").getAsString()), ZONE);
            ZonedDateTime end = ZonedDateTime.of(today.plusDays(day), LocalTime.parse(f.get("end_time").getAsString()), ZONE);
            long headway = f.get("headway_secs").getAsLong() * 1000;
            for (long t = start.toInstant().toEpochMilli(); t <= end.toInstant().toEpochMilli() && out.size() < count; t += headway) {
                long at = t + (long) (offset * 1000);
                if (at >= nowMs) out.add(at);
            }
        }
        return out;
    }

    /** realtimeFeed/vehiclePositionsByRoute: where the buses of the route's trip in that direction are now. */
    JsonArray vehicles(String routeId, int directionId, long nowMs) {
        JsonArray out = new JsonArray();
        for (JsonObject trip : trips()) {
            if (!trip.get("route_id").getAsString().equals(routeId) || trip.get("direction_id").getAsInt() != directionId) continue;
            List<JsonObject> stops = tripStops(trip);
            double total = offsetSecs(stops, stops.size() - 1);
            for (long start : departures(trip, 0, nowMs - (long) (total * 1000), 100)) {
                if (start > nowMs) break;
                out.add(vehicle(trip, stops, (nowMs - start) / 1000.0));
            }
        }
        return out;
    }

    /** The bus of [trip] [elapsed] seconds after it left its first stop (still there when not yet left). */
    private JsonObject vehicle(JsonObject trip, List<JsonObject> stops, double elapsed) {
        JsonObject v = new JsonObject();
        for (int i = 1; i < stops.size(); i++) {
            double a = offsetSecs(stops, i - 1), b = offsetSecs(stops, i);
            if (elapsed > b && i < stops.size() - 1) continue;
            double f = b > a ? Math.max(0, Math.min(1, (elapsed - a) / (b - a))) : 0;
            JsonObject from = stops.get(i - 1), to = stops.get(i);
            v.addProperty("latitude", lat(from) + f * (lat(to) - lat(from)));
            v.addProperty("longitude", lng(from) + f * (lng(to) - lng(from)));
            v.addProperty("bearing", bearing(lat(from), lng(from), lat(to), lng(to)));
            break;
        }
        v.addProperty("trip_id", trip.get("trip_id").getAsString());
        return v;
    }

    static double bearing(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lng2 - lng1);
        double y = Math.sin(dl) * Math.cos(p2), x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /**
     * realtimeFeed/tripUpdates: for each line and direction serving the stop, its next buses to come by: where
     * each is now (waiting at the first stop when not yet left) and when it reaches the stop (ms).
     */
    JsonArray tripUpdates(String stopId, long nowMs) {
        JsonArray out = new JsonArray();
        for (JsonObject trip : trips()) {
            List<JsonObject> stops = tripStops(trip);
            int idx = -1;
            for (int i = 0; i < stops.size() - 1; i++) if (stops.get(i).get("stop_id").getAsString().equals(stopId)) idx = i;
            if (idx < 0) continue;
            double offset = offsetSecs(stops, idx);
            JsonArray realtimes = new JsonArray();
            for (long at : departures(trip, offset, nowMs, 3)) {
                JsonObject v = vehicle(trip, stops, (nowMs - at) / 1000.0 + offset);
                v.addProperty("arrival_time", at);
                realtimes.add(v);
            }
            if (realtimes.isEmpty()) continue;
            JsonObject u = new JsonObject();
            u.add("routeId", trip.get("route_id"));
            u.addProperty("directionId", trip.get("direction_id").getAsString());
            u.add("realtimes", realtimes);
            out.add(u);
        }
        return out;
    }

    /** trips/getByPoint: the trips that pass within [radius] metres of the point. */
    JsonArray tripsByPoint(double lat, double lng, double radius) {
        JsonArray out = new JsonArray();
        for (JsonObject trip : trips()) {
            for (JsonObject s : tripStops(trip)) {
                if (BackendServer.meters(lat, lng, lat(s), lng(s)) <= radius) {
                    out.add(tripJson(trip, route(trip.get("route_id").getAsString())));
                    break;
                }
            }
        }
        return out;
    }

    /** tripPlanner/getTripsDetails: for each shape, its route and its stops. */
    JsonArray tripsDetails(JsonArray shapes) {
        JsonArray out = new JsonArray();
        for (JsonElement sh : shapes) {
            for (JsonObject trip : trips()) {
                if (!trip.get("shape_id").getAsString().equals(sh.getAsString())) continue;
                JsonObject d = new JsonObject();
                d.addProperty("shapeId", sh.getAsString());
                d.addProperty("direction_id", trip.get("direction_id").getAsInt());
                d.add("route", routeSummary(route(trip.get("route_id").getAsString())));
                JsonArray stops = stopsJson(tripStops(trip));
                d.add("stops", stops);
                d.add("reducedRouteStops", stops);
                out.add(d);
            }
        }
        return out;
    }

    /**
     * tripPlanner/findTrips: itineraries from one point to another leaving at [departMs]: walk to a stop, ride one
     * line to a later stop of the same trip, walk on; plus walking alone when it is short. Fastest first.
     */
    JsonArray plan(double fromLat, double fromLng, double toLat, double toLng, long departMs, int max) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject trip : trips()) {
            List<JsonObject> stops = tripStops(trip);
            JsonObject best = null;
            for (int b = 0; b < stops.size() - 1; b++) {
                for (int a = b + 1; a < stops.size(); a++) {
                    JsonObject it = ride(trip, stops, b, a, fromLat, fromLng, toLat, toLng, departMs);
                    if (it != null && (best == null || it.get("endTime").getAsLong() < best.get("endTime").getAsLong())) best = it;
                }
            }
            if (best != null) found.add(best);
        }
        double walk = BackendServer.meters(fromLat, fromLng, toLat, toLng) * WALK_DETOUR;
        if (walk <= 2000) {
            JsonObject leg = walkLeg(fromLat, fromLng, null, toLat, toLng, null, departMs);
            found.add(itinerary(List.of(leg), departMs, 0));
        }
        found.sort(Comparator.comparingLong(i -> i.get("endTime").getAsLong()));
        JsonArray out = new JsonArray();
        for (int i = 0; i < found.size() && i < max; i++) out.add(found.get(i));
        return out;
    }

    private JsonObject ride(JsonObject trip, List<JsonObject> stops, int b, int a, double fromLat, double fromLng,
                            double toLat, double toLng, long departMs) {
        JsonObject board = stops.get(b), alight = stops.get(a);
        double walkIn = BackendServer.meters(fromLat, fromLng, lat(board), lng(board)) * WALK_DETOUR;
        double walkOut = BackendServer.meters(lat(alight), lng(alight), toLat, toLng) * WALK_DETOUR;
        if (walkIn > 1500 || walkOut > 1500) return null;
        JsonObject first = walkLeg(fromLat, fromLng, null, lat(board), lng(board), board, departMs);
        long atStop = first.get("endTime").getAsLong();
        List<Long> next = departures(trip, offsetSecs(stops, b), atStop, 1);
        if (next.isEmpty()) return null;
        long boardMs = next.get(0);
        long alightMs = boardMs + (long) ((offsetSecs(stops, a) - offsetSecs(stops, b)) * 1000);
        JsonObject route = route(trip.get("route_id").getAsString());
        JsonObject bus = new JsonObject();
        bus.addProperty("mode", "BUS");
        bus.addProperty("startTime", boardMs);
        bus.addProperty("endTime", alightMs);
        bus.addProperty("duration", (alightMs - boardMs) / 1000);
        double rideM = 0;
        for (int i = b + 1; i <= a; i++)
            rideM += BackendServer.meters(lat(stops.get(i - 1)), lng(stops.get(i - 1)), lat(stops.get(i)), lng(stops.get(i)));
        bus.addProperty("distance", rideM);
        bus.addProperty("transportTypeId", route.getAsJsonObject("transport_type").get("transport_type_id").getAsInt());
        bus.addProperty("routeType", route.get("route_type").getAsInt());
        bus.addProperty("routeName", route.get("route_short_name").getAsString());
        bus.addProperty("route", route.get("route_short_name").getAsString());
        bus.addProperty("routeId", route.get("route_id").getAsString());
        bus.addProperty("routeColor", route.get("route_color").getAsString());
        bus.addProperty("headsign", trip.get("trip_headsign").getAsString());
        bus.addProperty("shapeId", trip.get("shape_id").getAsString());
        bus.addProperty("tripId", trip.get("trip_id").getAsString());
        bus.addProperty("points", Polyline.encode(points(stops.subList(b, a + 1))));
        bus.add("from", point(board, lat(board), lng(board), boardMs));
        bus.add("to", point(alight, lat(alight), lng(alight), alightMs));
        JsonObject last = walkLeg(lat(alight), lng(alight), alight, toLat, toLng, null, alightMs);
        return itinerary(List.of(first, bus, last), departMs, 0);
    }

    private static JsonObject walkLeg(double lat1, double lng1, JsonObject fromStop, double lat2, double lng2, JsonObject toStop, long startMs) {
        double m = BackendServer.meters(lat1, lng1, lat2, lng2) * WALK_DETOUR;
        long secs = Math.round(m / WALK_SPEED);
        JsonObject leg = new JsonObject();
        leg.addProperty("mode", "WALK");
        leg.addProperty("startTime", startMs);
        leg.addProperty("endTime", startMs + secs * 1000);
        leg.addProperty("duration", secs);
        leg.addProperty("distance", m);
        leg.addProperty("points", Polyline.encode(List.of(new double[]{lat1, lng1}, new double[]{lat2, lng2})));
        leg.add("from", point(fromStop, lat1, lng1, startMs));
        leg.add("to", point(toStop, lat2, lng2, startMs + secs * 1000));
        return leg;
    }

    private static JsonObject point(JsonObject stop, double lat, double lng, long timeMs) {
        JsonObject p = new JsonObject();
        p.addProperty("name", stop != null ? stop.get("stop_name").getAsString() : "");
        p.addProperty("lat", lat);
        p.addProperty("lon", lng);
        if (stop != null) p.addProperty("stopId", stop.get("stop_id").getAsString());
        p.addProperty("arrival", timeMs);
        p.addProperty("departure", timeMs);
        p.addProperty("vertexType", stop != null ? "TRANSIT" : "NORMAL");
        return p;
    }

    private static JsonObject itinerary(List<JsonObject> legs, long departMs, int transfers) {
        long start = legs.get(0).get("startTime").getAsLong(), end = legs.get(legs.size() - 1).get("endTime").getAsLong();
        long walk = 0, transit = 0;
        double walkM = 0;
        JsonArray arr = new JsonArray();
        for (JsonObject l : legs) {
            if ("WALK".equals(l.get("mode").getAsString())) {
                walk += l.get("duration").getAsLong();
                walkM += l.get("distance").getAsDouble();
            } else transit += l.get("duration").getAsLong();
            arr.add(l);
        }
        JsonObject it = new JsonObject();
        it.addProperty("duration", (end - start) / 1000);
        it.addProperty("startTime", start);
        it.addProperty("endTime", end);
        it.addProperty("walkTime", walk);
        it.addProperty("transitTime", transit);
        it.addProperty("waitingTime", Math.max(0, (end - start) / 1000 - walk - transit));
        it.addProperty("walkDistance", walkM);
        it.addProperty("transfers", transfers);
        it.add("legs", arr);
        it.add("secondaryLegs", arr.deepCopy());
        return it;
    }
}

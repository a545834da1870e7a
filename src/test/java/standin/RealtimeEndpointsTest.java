package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.Test;

/**
 * The realtime feed on its host names. The route screen draws tripUpdates' buses with the line's Fresco icon, which
 * does not decode under the host yet, so the feed is checked here.
 */
public class RealtimeEndpointsTest {

    private static JsonArray call(String url, String body) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return JsonParser.parseString(HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject().getAsJsonArray("result");
    }

    /** On line 121 toward Tres Cruces between Plaza Independencia (1001) and [lat],[lng]. */
    private static void onTheWay(JsonElement bus, double lat, double lng) {
        JsonObject b = bus.getAsJsonObject();
        double la = b.get("latitude").getAsDouble(), lo = b.get("longitude").getAsDouble();
        assertTrue(b.toString(), la >= -34.9064 && la <= lat && lo >= -56.1996 && lo <= lng);
    }

    @Test
    public void busesComingToAStopAndOnTheLine() throws Exception {
        // at 18 de Julio y Tristán Narvaja (1003): 121 both ways, each with its next three buses, soonest first
        JsonArray updates = call("https://feed.transit.example/realtimeFeed/tripUpdates", "{\"city_id\":1,\"stop_id\":\"1003\"}");
        assertEquals(2, updates.size());
        JsonObject toTresCruces = updates.get(0).getAsJsonObject();
        assertEquals("R121", toTresCruces.get("routeId").getAsString());
        assertEquals("0", toTresCruces.get("directionId").getAsString());
        JsonArray buses = toTresCruces.getAsJsonArray("realtimes");
        assertEquals(3, buses.size());
        long last = System.currentTimeMillis() - 60_000;
        for (JsonElement bus : buses) {
            onTheWay(bus, -34.9030, -56.1780); // not past the stop
            assertTrue(bus.getAsJsonObject().get("arrival_time").getAsLong() > last);
            last = bus.getAsJsonObject().get("arrival_time").getAsLong();
        }
        // the line's buses running now (none at night), on the feed host built from BASE_DOMAIN
        for (JsonElement bus : call("https://feed.fenrevo.test:" + BackendServer.DEFAULT_PORT + "/realtimeFeed/vehiclePositionsByRoute",
                "{\"city_id\":1,\"route_id\":\"R121\",\"direction_id\":0}")) onTheWay(bus, -34.8940, -56.1660);
    }
}

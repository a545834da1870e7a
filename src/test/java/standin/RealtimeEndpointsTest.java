package standin;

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
 * The realtime feed's vehicle positions by line, which the route screen asks only in cities without the realtime hub
 * (the seed's city has it, and RouteJobsTest follows its tripUpdates to the buses on the map).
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
    public void busesOnTheLine() throws Exception {
        // the line's buses running now (none at night), on the feed host built from BASE_DOMAIN
        for (JsonElement bus : call("https://feed.fenrevo.test:" + BackendServer.DEFAULT_PORT + "/realtimeFeed/vehiclePositionsByRoute",
                "{\"city_id\":1,\"route_id\":\"R121\",\"direction_id\":0}")) onTheWay(bus, -34.8940, -56.1660);
    }
}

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

/** The moto-taxi rides (RideRepository, which no screen reaches): drivers, fare, request, driver's way, cancel. */
public class TaxiEndpointsTest {

    private static JsonElement call(String method, String path, String body) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(URI.create("https://fenrevo.test:" + BackendServer.DEFAULT_PORT + "/cities/1/taxiRides/" + path))
                .method(method, HttpRequest.BodyPublishers.ofString(body)).build();
        return JsonParser.parseString(HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString()).body());
    }

    @Test
    public void rideIsPricedRequestedFollowedAndCanceled() throws Exception {
        // the drivers around a point, each with its distance in metres
        JsonArray drivers = call("GET", "getTaxiDriverHeartbeats?lat=-34.9040&lng=-56.1900", "").getAsJsonObject().getAsJsonArray("result");
        assertEquals(2, drivers.size());
        assertEquals(0, drivers.get(0).getAsJsonObject().get("distance").getAsDouble(), 1);
        assertTrue(drivers.get(1).getAsJsonObject().get("distance").getAsDouble() > 1500);

        // the fare: base 60 plus 35 a km
        JsonObject fare = call("POST", "getTaxiRideDetails", "{\"city_id\":1,\"distance_in_meters\":4000,\"duration_in_seconds\":600}").getAsJsonObject();
        assertEquals(200, fare.get("cost").getAsLong());

        // the ride requested gets a number; the nearest driver comes to its pickup point at 8 m/s
        long id = call("POST", "request", "{\"city_id\":1,\"pickup_lat\":-34.9040,\"pickup_lng\":-56.1810,\"dropoff_lat\":-34.8940,\"dropoff_lng\":-56.1660}")
                .getAsJsonObject().get("taxi_ride_id").getAsLong();
        JsonObject driver = call("GET", "getDriverLocation?taxi_ride_id=" + id, "").getAsJsonObject();
        assertEquals(-34.904, driver.get("lat").getAsDouble(), 1e-9);
        long seconds = Math.round(BackendServer.meters(-34.904, -56.19, -34.904, -56.181) / 8);
        assertEquals(seconds, driver.get("driver_to_pickup_duration").getAsLong());

        assertEquals("canceled", call("POST", "cancel", "{\"taxi_ride_id\":\"" + id + "\",\"reason_id\":\"2\"}")
                .getAsJsonObject().getAsJsonObject("result").get("ride_state").getAsString());
        // a canceled ride has no driver coming any more
        assertEquals(403, call("GET", "getDriverLocation?taxi_ride_id=" + id, "").getAsInt());
    }
}

package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.Test;

/** The backend stand-in (started for the test run by StandinListener) answers from its seed and from what was posted. */
public class BackendServerTest {

    private static JsonObject call(String method, String path, String body) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(URI.create("https://fenrevo.test:" + BackendServer.DEFAULT_PORT + "/" + path))
                .method(method, HttpRequest.BodyPublishers.ofString(body)).build();
        String text = HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString()).body();
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    public void ipLocationAnswersOnItsHostName() throws Exception {
        String text = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://ip-api.com/json")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        assertEquals("Montevideo", JsonParser.parseString(text).getAsJsonObject().get("city").getAsString());
    }

    @Test
    public void nearbyStopsShrinkWithZoom() throws Exception {
        JsonArray wide = call("POST", "stops/getNearby", "{\"city_id\":1,\"lat\":-34.9058,\"lng\":-56.1913,\"zoom\":13}").getAsJsonArray("result");
        JsonArray close = call("POST", "stops/getNearby", "{\"city_id\":1,\"lat\":-34.9058,\"lng\":-56.1913,\"zoom\":18}").getAsJsonArray("result");
        assertEquals(8, wide.size());
        assertEquals(1, close.size());
        assertEquals("1002", close.get(0).getAsJsonObject().get("stop_id").getAsString());
    }

    @Test
    public void tripSearchRidesASeedLine() throws Exception {
        // from near Plaza Independencia to near Tres Cruces at 10:00 local time: line 121, walking at both ends
        long tenAm = java.time.ZonedDateTime.of(2026, 12, 16, 10, 0, 0, 0, java.time.ZoneId.of("America/Montevideo")).toInstant().toEpochMilli();
        JsonArray its = call("POST", "tripPlanner/findTrips", "{\"city_id\":1,\"lat_from\":-34.9070,\"lng_from\":-56.2000,"
                + "\"lat_to\":-34.8935,\"lng_to\":-56.1655,\"timestamp\":" + tenAm + "}").getAsJsonObject("result").getAsJsonArray("itineraries");
        JsonObject best = its.get(0).getAsJsonObject();
        JsonArray legs = best.getAsJsonArray("legs");
        assertEquals("121", legs.get(1).getAsJsonObject().get("routeName").getAsString());
        assertEquals("1001", legs.get(1).getAsJsonObject().getAsJsonObject("from").get("stopId").getAsString());
        assertEquals("1004", legs.get(1).getAsJsonObject().getAsJsonObject("to").get("stopId").getAsString());
        assertTrue(legs.get(1).getAsJsonObject().get("startTime").getAsLong() >= legs.get(0).getAsJsonObject().get("endTime").getAsLong());
    }

    @Test
    public void arrivalsFollowTheFrequencies() throws Exception {
        JsonArray arrivals = call("POST", "stops/getArrivals", "{\"city_id\":1,\"stop_id\":\"1002\"}").getAsJsonArray("result");
        assertEquals(4, arrivals.size()); // lines 121 and 183, both ways: 1002 is a middle stop of each
        for (int i = 0; i < arrivals.size(); i++) {
            JsonArray next = arrivals.get(i).getAsJsonObject().getAsJsonArray("next_scheduled_arrivals");
            if (next.size() > 1) assertTrue(next.get(1).getAsLong() - next.get(0).getAsLong() >= 600_000);
        }
    }

    @Test
    public void rankingPutsTheTopThreeOnThePodium() throws Exception {
        JsonArray ranking = call("POST", "users/getRanking", "{\"city_id\":1,\"limit\":3}").getAsJsonArray("result");
        assertEquals(3, ranking.size());
        assertEquals("ana", ranking.get(0).getAsJsonObject().get("nickname").getAsString());
        assertEquals(3, ranking.get(2).getAsJsonObject().get("podium").getAsInt());
    }

    @Test
    public void postedReportIsFoundNearby() throws Exception {
        JsonObject sent = call("POST", "userReports/sendReport", "{\"user_report\":{\"city_id\":1,\"report_location\":{\"lat\":-34.9000,\"lng\":-56.1700},\"report_text\":\"Ómnibus lleno\"}}");
        assertTrue(sent.has("report_id"));
        JsonArray near = call("POST", "userReports/getNearby", "{\"city_id\":1,\"lat\":-34.9001,\"lng\":-56.1701,\"zoom\":16}").getAsJsonArray("result");
        JsonArray far = call("POST", "userReports/getNearby", "{\"city_id\":1,\"lat\":-34.8000,\"lng\":-56.1000,\"zoom\":16}").getAsJsonArray("result");
        assertTrue(near.toString().contains("Ómnibus lleno"));
        assertEquals(0, far.size());
    }
}

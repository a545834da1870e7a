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

import org.junit.BeforeClass;
import org.junit.Test;

/** The backend stand-in answers from its seed and from what was posted. */
public class BackendServerTest {

    @BeforeClass
    public static void startServer() {
        BackendServer.start();
    }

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
        assertEquals(6, wide.size());
        assertEquals(1, close.size());
        assertEquals("1002", close.get(0).getAsJsonObject().get("stop_id").getAsString());
    }

    @Test
    public void postedReportIsFoundNearby() throws Exception {
        call("PUT", "userReports/sendReport", "{\"city_id\":1,\"lat\":-34.9000,\"lng\":-56.1700,\"description\":\"Ómnibus lleno\"}");
        JsonArray near = call("POST", "userReports/getNearby", "{\"city_id\":1,\"lat\":-34.9001,\"lng\":-56.1701,\"zoom\":16}").getAsJsonArray("result");
        JsonArray far = call("POST", "userReports/getNearby", "{\"city_id\":1,\"lat\":-34.8000,\"lng\":-56.1000,\"zoom\":16}").getAsJsonArray("result");
        assertTrue(near.toString().contains("Ómnibus lleno"));
        assertEquals(0, far.size());
    }
}

package standin;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.Test;

/** sda/registerClick, which no screen reaches (AdSliderFragment is never shown): a click on a seed ad is kept. */
public class AdsEndpointsTest {

    private static JsonObject call(String method, String path, String body) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(URI.create("https://fenrevo.test:" + BackendServer.DEFAULT_PORT + "/" + path))
                .method(method, HttpRequest.BodyPublishers.ofString(body)).build();
        return JsonParser.parseString(HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject();
    }

    @Test
    public void clickOnASeedAdIsRegistered() throws Exception {
        int before = call("POST", "standin/kept?collection=adClicks", "{}").getAsJsonArray("result").size();
        assertEquals(true, call("PUT", "sda/registerClick", "{\"ads_id\":1}").get("result").getAsBoolean());
        assertEquals(false, call("PUT", "sda/registerClick", "{\"ads_id\":999}").get("result").getAsBoolean());
        assertEquals(false, call("PUT", "sda/registerClick", "{}").get("result").getAsBoolean());
        JsonArray kept = call("POST", "standin/kept?collection=adClicks", "{}").getAsJsonArray("result");
        assertEquals(before + 1, kept.size());
        assertEquals(1, kept.get(kept.size() - 1).getAsJsonObject().get("ads_id").getAsInt());
    }
}

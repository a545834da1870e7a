// Part of the stand-ins for the Places SDK and Amplify Geo (their servers can't be had): both search the place
// data of the app's backend stand-in, GET <base>places/search?q=<text> answering [{id,name,address,lat,lng}].
// The base is the system property fenrevo.backend, else the app's url_base string when it is a URL, else
// http://127.0.0.1:8089/.
package com.google.android.libraries.places.api.net;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class PlaceSearchStandIn {
    private PlaceSearchStandIn() {
    }

    static String baseUrl(Context context) {
        String base = System.getProperty("fenrevo.backend");
        if (base == null && context != null) {
            int id = context.getResources().getIdentifier("url_base", "string", context.getPackageName());
            String value = id != 0 ? context.getString(id) : "";
            if (value.startsWith("http")) base = value;
        }
        if (base == null) base = "http://127.0.0.1:8089/";
        return base.endsWith("/") ? base : base + "/";
    }

    /** The places whose name or address holds the text; blocks, so call it off the main thread. */
    public static JSONArray search(Context context, String text) throws IOException {
        URL url = new URL(baseUrl(context) + "places/search?q=" + URLEncoder.encode(text, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        try {
            if (connection.getResponseCode() != 200) {
                throw new IOException("places/search answered HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            throw new IOException("places/search answered no JSON array", e);
        } finally {
            connection.disconnect();
        }
    }
}

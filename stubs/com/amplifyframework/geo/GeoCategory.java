// Stand-in for com.amplifyframework.geo.GeoCategory (Amplify Geo): searchByText asks the backend stand-in's place
// data on a background thread, nearest to the search area first, at most maxResults; the callbacks run on that
// thread. The place data carries no country, so the country filter keeps them all.
package com.amplifyframework.geo;

import android.app.Application;
import android.location.Location;

import com.amplifyframework.core.Consumer;
import com.amplifyframework.geo.location.models.AmazonLocationPlace;
import com.amplifyframework.geo.models.Coordinates;
import com.amplifyframework.geo.options.GeoSearchByTextOptions;
import com.amplifyframework.geo.result.GeoSearchResult;
import com.google.android.libraries.places.api.net.PlaceSearchStandIn;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class GeoCategory {
    public GeoCategory() {
    }

    public void searchByText(String query, GeoSearchByTextOptions options,
                             Consumer<GeoSearchResult> onResult, Consumer<GeoException> onError) {
        new Thread(() -> {
            List<AmazonLocationPlace> places = new ArrayList<>();
            try {
                Application app = android.app.ActivityThread.currentApplication();
                JSONArray found = PlaceSearchStandIn.search(app, query);
                for (int i = 0; i < found.length(); i++) {
                    JSONObject p = found.getJSONObject(i);
                    String address = p.optString("address", "");
                    places.add(new AmazonLocationPlace(new Coordinates(p.getDouble("lat"), p.getDouble("lng")),
                            address.isEmpty() ? p.getString("name") : p.getString("name") + ", " + address, address));
                }
            } catch (Exception e) {
                onError.accept(new GeoException("Failed to search places.", e, "Check the connection and try again."));
                return;
            }
            Coordinates near = options.getSearchArea() == null ? null : options.getSearchArea().getBiasPosition();
            if (near != null) places.sort(Comparator.comparingDouble(p -> meters(near, p.getCoordinates())));
            onResult.accept(new GeoSearchResult(places.subList(0, Math.min(places.size(), options.getMaxResults()))));
        }, "amplify-geo-stand-in").start();
    }

    private static float meters(Coordinates a, Coordinates b) {
        float[] out = new float[1];
        Location.distanceBetween(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude(), out);
        return out[0];
    }
}

// Stand-in for com.google.android.libraries.places.api.net.PlacesClient (Places SDK): predictions come from the
// backend stand-in's place data (PlaceSearchStandIn); places inside the location bias come first, and each gets
// its distance from the request's origin.
package com.google.android.libraries.places.api.net;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.libraries.places.api.model.AutocompletePrediction;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class PlacesClient {
    private final Context context;

    public PlacesClient(Context context) {
        this.context = context;
    }

    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        TaskCompletionSource<FindAutocompletePredictionsResponse> source = new TaskCompletionSource<>();
        new Thread(() -> {
            try {
                // The request's session token is never read here, whereas the Places SDK sends it
                // so that a session's calls are grouped for billing.
                JSONArray places = PlaceSearchStandIn.search(context, request.getQuery());
                List<AutocompletePrediction> inside = new ArrayList<>();
                List<AutocompletePrediction> outside = new ArrayList<>();
                for (int i = 0; i < places.length(); i++) {
                    JSONObject p = places.getJSONObject(i);
                    LatLng at = new LatLng(p.getDouble("lat"), p.getDouble("lng"));
                    Integer distance = null;
                    if (request.getOrigin() != null) {
                        float[] meters = new float[1];
                        Location.distanceBetween(request.getOrigin().latitude, request.getOrigin().longitude,
                                at.latitude, at.longitude, meters);
                        distance = Math.round(meters[0]);
                    }
                    AutocompletePrediction prediction = new AutocompletePrediction(
                            p.getString("id"), p.getString("name"), p.optString("address", ""), distance);
                    boolean biased = request.getLocationBias() == null || new LatLngBounds(
                            request.getLocationBias().getSouthwest(), request.getLocationBias().getNortheast()).contains(at);
                    (biased ? inside : outside).add(prediction);
                }
                inside.addAll(outside);
                source.trySetResult(new FindAutocompletePredictionsResponse(inside));
            } catch (Exception e) {
                // Failures end the task with the raw exception (an IOException or JSONException,
                // say), whereas the Places SDK fails its tasks with ApiException.
                source.trySetException(e);
            }
        }, "places-stand-in").start();
        return source.getTask();
    }
}

// Stand-in for com.amplifyframework.geo.result.GeoSearchResult (Amplify Geo).
package com.amplifyframework.geo.result;

import com.amplifyframework.geo.location.models.AmazonLocationPlace;

import java.util.ArrayList;
import java.util.List;

public final class GeoSearchResult {
    private final List<AmazonLocationPlace> places;

    public GeoSearchResult(List<AmazonLocationPlace> places) {
        this.places = new ArrayList<>(places);
    }

    public List<AmazonLocationPlace> getPlaces() {
        return places;
    }
}

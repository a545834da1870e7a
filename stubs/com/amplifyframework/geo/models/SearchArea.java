// Stand-in for com.amplifyframework.geo.models.SearchArea (Amplify Geo): results are ranked near a point.
package com.amplifyframework.geo.models;

public final class SearchArea {
    private final Coordinates biasPosition;

    private SearchArea(Coordinates biasPosition) {
        this.biasPosition = biasPosition;
    }

    public static SearchArea near(Coordinates position) {
        return new SearchArea(position);
    }

    public Coordinates getBiasPosition() {
        return biasPosition;
    }
}

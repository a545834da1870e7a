// Stand-in for com.amplifyframework.geo.models.Coordinates (Amplify Geo).
package com.amplifyframework.geo.models;

public final class Coordinates {
    private final double latitude;
    private final double longitude;

    public Coordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}

// Stand-in for com.amplifyframework.geo.location.models.AmazonLocationPlace (Amplify aws-geo-location): a found
// place; the label is "name, address" as Amazon Location labels read.
package com.amplifyframework.geo.location.models;

import com.amplifyframework.geo.models.Coordinates;

public final class AmazonLocationPlace {
    private final Coordinates coordinates;
    private final String label;
    private final String street;

    public AmazonLocationPlace(Coordinates coordinates, String label, String street) {
        this.coordinates = coordinates;
        this.label = label;
        this.street = street;
    }

    public Coordinates getCoordinates() {
        return coordinates;
    }

    public String getLabel() {
        return label;
    }

    public String getStreet() {
        return street;
    }
}

// Stand-in for com.google.android.gms.maps.model.Polyline (play-services-maps): a line kept and drawn by the
// stand-in GoogleMap.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

/**
 * All fields are final, so a line can't change once added, unlike the library's Polyline, which
 * has setters such as setPoints and setColor.
 */
public final class Polyline {
    private final GoogleMap map;
    private final String id;
    private final List<LatLng> points;
    private final float width;
    private final int color;
    private final boolean geodesic;
    private final List<PatternItem> pattern;

    /** Stand-in only: made by GoogleMap.addPolyline. */
    public Polyline(GoogleMap map, String id, PolylineOptions o) {
        this.map = map;
        this.id = id;
        points = new ArrayList<>(o.points);
        width = o.width;
        color = o.color;
        geodesic = o.geodesic;
        pattern = o.pattern == null ? null : new ArrayList<>(o.pattern);
    }

    public String getId() {
        return id;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public boolean isGeodesic() {
        return geodesic;
    }

    public List<PatternItem> getPattern() {
        return pattern;
    }

    public void remove() {
        map.removeShape(this);
    }
}

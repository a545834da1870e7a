// Stand-in for com.google.android.gms.maps.model.Marker (play-services-maps): a marker kept by the stand-in
// GoogleMap, which draws it and reports taps on it.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * There is no equals override here, so markers compare by identity, unlike the library's Marker,
 * which defines equals.
 */
public final class Marker {
    private final GoogleMap map;
    private final String id;
    private LatLng position;
    private BitmapDescriptor icon;
    /**
     * Title, snippet and draggable are fixed at creation here, unlike the library's Marker, which
     * has setTitle, setSnippet and setDraggable.
     */
    private final String title;
    private final String snippet;
    private float anchorU;
    private float anchorV;
    private float zIndex;
    private boolean visible;
    private final boolean draggable;
    /**
     * Always starts at 1, because this MarkerOptions has no alpha; the library's
     * MarkerOptions.alpha sets the starting opacity.
     */
    private float alpha = 1f;
    private Object tag;

    /** Stand-in only: made by GoogleMap.addMarker. */
    public Marker(GoogleMap map, String id, MarkerOptions o) {
        if (o.position == null) throw new IllegalArgumentException("no position set on MarkerOptions");
        this.map = map;
        this.id = id;
        position = o.position;
        icon = o.icon;
        title = o.title;
        snippet = o.snippet;
        anchorU = o.anchorU;
        anchorV = o.anchorV;
        zIndex = o.zIndex;
        visible = o.visible;
        draggable = o.draggable;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        if (position == null) throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        this.position = position;
        map.redraw();
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        map.redraw();
    }

    /** Stand-in only: the image drawn for this marker (null: the default pin). */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        map.redraw();
    }

    /** Stand-in only: the anchor, as fractions of the icon's width and height. */
    public float getAnchorU() {
        return anchorU;
    }

    /** Stand-in only. */
    public float getAnchorV() {
        return anchorV;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        map.redraw();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        map.redraw();
    }

    public boolean isDraggable() {
        return draggable;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
        map.redraw();
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void showInfoWindow() {
        map.openInfoWindow(this);
    }

    public void remove() {
        map.removeShape(this);
    }

    @Override
    public String toString() {
        return "Marker{" + id + ", " + position + (title != null ? ", " + title : "") + "}";
    }
}

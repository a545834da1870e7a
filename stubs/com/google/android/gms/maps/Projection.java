// Stand-in for com.google.android.gms.maps.Projection (play-services-maps): Web Mercator screen math for the
// stand-in map (256 dp world tiles, the camera target at the centre of the padded view).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Camera tilt and bearing are never read here, so screen points and the visible region come out as
 * for a flat map facing north. The real projection follows a tilted or rotated camera.
 */
public final class Projection {
    private final double worldPx;
    private final double cx;
    private final double cy;
    private final double centerX;
    private final double centerY;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height, int[] padding, float density) {
        worldPx = 256 * density * Math.pow(2, camera.zoom);
        cx = x(camera.target.longitude);
        cy = y(camera.target.latitude);
        centerX = padding[0] + (width - padding[0] - padding[2]) / 2.0;
        centerY = padding[1] + (height - padding[1] - padding[3]) / 2.0;
        this.width = width;
        this.height = height;
    }

    /** Mercator x in [0, 1) of a longitude. */
    static double x(double lng) {
        return (lng + 180) / 360;
    }

    /** Mercator y in [0, 1] of a latitude, 0 at the north edge. */
    static double y(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static double lng(double x) {
        return x * 360 - 180;
    }

    static double lat(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    public Point toScreenLocation(LatLng location) {
        double dx = x(location.longitude) - cx;
        dx -= Math.floor(dx + 0.5); // the nearer copy of the world
        return new Point((int) Math.round(centerX + dx * worldPx),
                (int) Math.round(centerY + (y(location.latitude) - cy) * worldPx));
    }

    public LatLng fromScreenLocation(Point point) {
        double my = Math.max(0, Math.min(1, cy + (point.y - centerY) / worldPx));
        return new LatLng(lat(my), lng(cx + (point.x - centerX) / worldPx));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        boolean wholeWorld = width >= worldPx;
        LatLngBounds bounds = new LatLngBounds(
                new LatLng(nearLeft.latitude, wholeWorld ? -180 : farLeft.longitude),
                new LatLng(farRight.latitude, wholeWorld ? 179.999999 : farRight.longitude));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }
}

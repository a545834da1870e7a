// Part of the stand-in for play-services-maps: the view SupportMapFragment shows. It draws the stand-in
// GoogleMap's lines and markers (no map tiles) and turns touches into map taps, marker taps and camera pans.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

/**
 * Only one-finger pans, taps and long presses are handled here. There is no pinch zoom, rotation
 * or tilt gesture, and a long press never starts a marker drag. The real map view zooms on a pinch
 * and lets the user drag a draggable marker after a long press.
 */
final class MapSurface extends FrameLayout {
    private static final int PIN_DP = 24;
    final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downX;
    private float downY;
    private CameraPosition downCamera;
    private boolean panning;

    MapSurface(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    /** As the real map view: it has no size of its own and takes the room it is given, under wrap_content too. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xffe9e5dc);
        Projection projection = map.getProjection();
        for (Polyline line : map.getPolylines()) {
            Path path = new Path();
            List<LatLng> points = line.getPoints();
            for (int i = 0; i < points.size(); i++) {
                Point p = projection.toScreenLocation(points.get(i));
                if (i == 0) path.moveTo(p.x, p.y);
                else path.lineTo(p.x, p.y);
            }
            paint.reset();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(line.getWidth());
            paint.setColor(line.getColor());
            paint.setPathEffect(dashes(line.getPattern()));
            canvas.drawPath(path, paint);
        }
        paint.reset();
        for (Marker marker : byZIndex()) {
            Point p = projection.toScreenLocation(marker.getPosition());
            paint.setAlpha((int) (255 * Math.max(0f, Math.min(1f, marker.getAlpha()))));
            Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap();
            if (icon != null) {
                canvas.drawBitmap(icon, p.x - marker.getAnchorU() * icon.getWidth(),
                        p.y - marker.getAnchorV() * icon.getHeight(), paint);
            } else {
                // A marker with no icon is drawn as a plain red circle, where the real map draws
                // its default balloon pin.
                float r = PIN_DP * getResources().getDisplayMetrics().density / 2;
                paint.setColor(0xffea4335);
                paint.setAlpha((int) (255 * Math.max(0f, Math.min(1f, marker.getAlpha()))));
                canvas.drawCircle(p.x - (marker.getAnchorU() - 0.5f) * 2 * r, p.y - (marker.getAnchorV() - 0.5f) * 2 * r, r, paint);
            }
        }
    }

    private static DashPathEffect dashes(List<PatternItem> pattern) {
        if (pattern == null || pattern.isEmpty()) return null;
        List<Float> intervals = new ArrayList<>(); // even places: drawn lengths, odd places: blank lengths
        for (PatternItem item : pattern) {
            boolean on = item instanceof Dash;
            float length = on ? ((Dash) item).length : item instanceof Gap ? ((Gap) item).length : 0f;
            if (intervals.size() % 2 == (on ? 0 : 1)) {
                intervals.add(length);
            } else if (intervals.isEmpty()) {
                intervals.add(0f);
                intervals.add(length);
            } else {
                intervals.set(intervals.size() - 1, intervals.get(intervals.size() - 1) + length);
            }
        }
        if (intervals.size() % 2 == 1) intervals.add(0f);
        float[] array = new float[intervals.size()];
        for (int i = 0; i < array.length; i++) array[i] = intervals.get(i);
        return new DashPathEffect(array, 0);
    }

    /** Visible markers, lowest z-index first (drawn first), ties in the order they were added. */
    private List<Marker> byZIndex() {
        List<Marker> visible = new ArrayList<>();
        for (Marker m : map.getMarkers()) if (m.isVisible()) visible.add(m);
        visible.sort((a, b) -> Float.compare(a.getZIndex(), b.getZIndex()));
        return visible;
    }

    /** Pixels from a marker's anchor point up to the top of its image. */
    float aboveAnchor(Marker marker) {
        Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap();
        float height = icon != null ? icon.getHeight() : PIN_DP * getResources().getDisplayMetrics().density;
        return marker.getAnchorV() * height;
    }

    private Marker markerAt(float x, float y) {
        Projection projection = map.getProjection();
        List<Marker> visible = byZIndex();
        float pin = PIN_DP * getResources().getDisplayMetrics().density;
        for (int i = visible.size() - 1; i >= 0; i--) {
            Marker m = visible.get(i);
            Bitmap icon = m.getIcon() == null ? null : m.getIcon().getBitmap();
            float w = icon != null ? icon.getWidth() : pin;
            float h = icon != null ? icon.getHeight() : pin;
            Point p = projection.toScreenLocation(m.getPosition());
            float left = p.x - m.getAnchorU() * w;
            float top = p.y - m.getAnchorV() * h;
            if (x >= left && x <= left + w && y >= top && y <= top + h) return m;
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downCamera = map.getCameraPosition();
                panning = false;
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getX() - downX, dy = event.getY() - downY;
                if (!panning && Math.hypot(dx, dy) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) return true;
                if (!map.getUiSettings().isScrollGesturesEnabled()) return true;
                // The pan is worked out at the camera's zoom only, and tilt and bearing are copied
                // over unchanged, so a rotated camera does not turn the drag direction as it would
                // on the real map.
                Projection from = new Projection(downCamera, getWidth(), getHeight(), map.padding,
                        getResources().getDisplayMetrics().density);
                Point centre = from.toScreenLocation(downCamera.target);
                LatLng target = from.fromScreenLocation(new Point((int) (centre.x - dx), (int) (centre.y - dy)));
                map.gestureMoved(new CameraPosition(target, downCamera.zoom, downCamera.tilt, downCamera.bearing), !panning);
                panning = true;
                return true;
            }
            case MotionEvent.ACTION_UP:
                if (panning) {
                    map.gestureEnded();
                } else if (event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout()) {
                    map.longClickMap(map.getProjection().fromScreenLocation(new Point((int) event.getX(), (int) event.getY())));
                } else {
                    Marker hit = markerAt(event.getX(), event.getY());
                    if (hit != null) map.clickMarker(hit);
                    else map.clickMap(map.getProjection().fromScreenLocation(new Point((int) event.getX(), (int) event.getY())));
                }
                return true;
            default:
                return true;
        }
    }
}

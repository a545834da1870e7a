// Stand-in for com.google.android.gms.maps.GoogleMap (play-services-maps renders with Google Play services on the
// device). It keeps the camera, the markers and lines the app adds (drawn by the stand-in map view) and calls the
// app's listeners: camera moves (on the main thread, idle after an animation's duration), taps and drags on the
// map view, map loaded. The stand-in-only methods (getMarkers, getPolylines, clickMap, longClickMap, clickMarker,
// dragMarker) let a host run find what is drawn and act as a user.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int REASON_GESTURE = 1;
    public static final int REASON_API_ANIMATION = 2;
    public static final int REASON_DEVELOPER_ANIMATION = 3;
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnCameraMoveStartedListener {
        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    final MapSurface view;
    final int[] padding = new int[4];
    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private int nextId;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private Runnable pendingEnd;
    private CancelableCallback pendingCallback;
    private MapStyleOptions style;
    private boolean trafficEnabled;
    private boolean buildingsEnabled = true;
    private boolean indoorEnabled = true;
    private boolean myLocationEnabled;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoWindowMarker;
    private View infoWindow;
    private OnMarkerClickListener onMarkerClick;
    private OnMarkerDragListener onMarkerDrag;
    private OnMapClickListener onMapClick;
    private OnMapLongClickListener onMapLongClick;
    private OnCameraMoveStartedListener onCameraMoveStarted;
    private OnCameraMoveListener onCameraMove;
    private OnCameraIdleListener onCameraIdle;
    private OnCameraChangeListener onCameraChange;

    GoogleMap(MapSurface view) {
        this.view = view;
    }

    float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    // ---- shapes ----

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, "m" + nextId++, options);
        markers.add(marker);
        redraw();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(this, "pl" + nextId++, options);
        polylines.add(line);
        redraw();
        return line;
    }

    /** Stand-in only: the markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** Stand-in only: the lines on the map, in the order they were added. */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    /** Stand-in only: Marker.remove and Polyline.remove land here. */
    public void removeShape(Object shape) {
        markers.remove(shape);
        polylines.remove(shape);
        if (shape == infoWindowMarker) closeInfoWindow();
        redraw();
    }

    /** Stand-in only: a marker or line changed, so the map view draws again. */
    public void redraw() {
        view.postInvalidate();
    }

    // ---- camera ----

    /** A new object at each call, as the real one reads it from the map service. */
    public CameraPosition getCameraPosition() {
        return new CameraPosition(new LatLng(camera.target.latitude, camera.target.longitude), camera.zoom, camera.tilt, camera.bearing);
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), padding, density());
    }

    public void moveCamera(CameraUpdate update) {
        cancelAnimation();
        setCamera(update.move.apply(this));
        main.post(() -> cameraMoved(REASON_DEVELOPER_ANIMATION, true));
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        cancelAnimation();
        setCamera(update.move.apply(this));
        main.post(() -> cameraMoved(REASON_DEVELOPER_ANIMATION, false));
        pendingCallback = callback;
        pendingEnd = () -> {
            pendingEnd = null;
            CancelableCallback done = pendingCallback;
            pendingCallback = null;
            cameraIdle();
            if (done != null) done.onFinish();
        };
        main.postDelayed(pendingEnd, Math.max(durationMs, 0));
    }

    private void cancelAnimation() {
        if (pendingEnd == null) return;
        main.removeCallbacks(pendingEnd);
        pendingEnd = null;
        CancelableCallback cancelled = pendingCallback;
        pendingCallback = null;
        if (cancelled != null) cancelled.onCancel();
    }

    private void setCamera(CameraPosition c) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, c.zoom));
        camera = new CameraPosition(c.target, zoom, c.tilt, c.bearing);
        if (infoWindowMarker != null) placeInfoWindow();
        redraw();
    }

    private void cameraMoved(int reason, boolean thenIdle) {
        if (onCameraMoveStarted != null) onCameraMoveStarted.onCameraMoveStarted(reason);
        if (onCameraMove != null) onCameraMove.onCameraMove();
        if (thenIdle) cameraIdle();
    }

    private void cameraIdle() {
        if (onCameraChange != null) onCameraChange.onCameraChange(getCameraPosition());
        if (onCameraIdle != null) onCameraIdle.onCameraIdle();
    }

    /** A pan by the user's finger: the camera follows at once, idle comes with gestureEnded. */
    void gestureMoved(CameraPosition c, boolean first) {
        cancelAnimation();
        setCamera(c);
        if (first && onCameraMoveStarted != null) onCameraMoveStarted.onCameraMoveStarted(REASON_GESTURE);
        if (onCameraMove != null) onCameraMove.onCameraMove();
    }

    void gestureEnded() {
        cameraIdle();
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
        redraw();
    }

    // ---- settings ----

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** True when the style is a JSON array of style rules (what the renderer accepts). */
    public boolean setMapStyle(MapStyleOptions style) {
        this.style = style;
        if (style == null) return true;
        try {
            new JSONArray(style.getJson());
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    public void setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    // ---- listeners ----

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClick = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDrag = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClick = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClick = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStarted = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMove = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdle = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChange = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** The callback runs once the map view has been laid out (drawn), on the main thread. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (callback == null) return;
        if (view.isLaidOut() && view.getWidth() > 0) {
            main.post(callback::onMapLoaded);
            return;
        }
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                if (r - l == 0) return;
                v.removeOnLayoutChangeListener(this);
                main.post(callback::onMapLoaded);
            }
        });
    }

    // ---- user actions (from the map view's touch handling, or called by a host run) ----

    /** Stand-in only: a tap on the map away from markers. */
    public void clickMap(LatLng point) {
        closeInfoWindow();
        if (onMapClick != null) onMapClick.onMapClick(point);
    }

    /** Stand-in only: a long press on the map. */
    public void longClickMap(LatLng point) {
        if (onMapLongClick != null) onMapLongClick.onMapLongClick(point);
    }

    /** Stand-in only: a tap on a marker; unless the listener consumes it, the camera centres on it and its info window opens. */
    public void clickMarker(Marker marker) {
        if (onMarkerClick != null && onMarkerClick.onMarkerClick(marker)) return;
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()), 250, null);
        marker.showInfoWindow();
    }

    /** Stand-in only: the user drags a draggable marker to a point. */
    public void dragMarker(Marker marker, LatLng to) {
        if (!marker.isDraggable()) return;
        if (onMarkerDrag != null) onMarkerDrag.onMarkerDragStart(marker);
        marker.setPosition(to);
        if (onMarkerDrag != null) onMarkerDrag.onMarkerDrag(marker);
        if (onMarkerDrag != null) onMarkerDrag.onMarkerDragEnd(marker);
    }

    // ---- info window ----

    /** Stand-in only: Marker.showInfoWindow lands here; the window is a child view over the marker. */
    public void openInfoWindow(Marker marker) {
        closeInfoWindow();
        View window = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        if (window == null) {
            View contents = infoWindowAdapter != null ? infoWindowAdapter.getInfoContents(marker) : null;
            if (contents == null && marker.getTitle() == null) return;
            if (contents == null) {
                TextView text = new TextView(view.getContext());
                text.setTextColor(Color.BLACK);
                text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
                contents = text;
            }
            FrameLayout frame = new FrameLayout(view.getContext());
            frame.setBackgroundColor(Color.WHITE);
            int pad = (int) (8 * density());
            frame.setPadding(pad, pad, pad, pad);
            frame.addView(contents);
            window = frame;
        }
        infoWindowMarker = marker;
        infoWindow = window;
        view.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        placeInfoWindow();
    }

    private void placeInfoWindow() {
        android.graphics.Point p = getProjection().toScreenLocation(infoWindowMarker.getPosition());
        infoWindow.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        infoWindow.setTranslationX(p.x - infoWindow.getMeasuredWidth() / 2f);
        infoWindow.setTranslationY(p.y - view.aboveAnchor(infoWindowMarker) - infoWindow.getMeasuredHeight());
    }

    private void closeInfoWindow() {
        if (infoWindow != null) view.removeView(infoWindow);
        infoWindow = null;
        infoWindowMarker = null;
    }
}

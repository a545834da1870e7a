/*
 * Reads the trip's current path and the points to edit from intent extras. On the map it draws the
 * current path in grey and one draggable marker per edit point, then redraws the edited polyline
 * from the markers' positions whenever a drag ends. Sending encodes the marker positions as a
 * polyline string and either updates the resumed edit document or adds a new pending one. The
 * screen closes only after that write succeeds. The map container's view id is saved across
 * recreation so that onCreate can find the restored map fragment instead of adding a second one.
 */
package com.fenrevo.fenrevo.activities

import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import base.BaseActivity
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.PuntoRecorrido
import com.fenrevo.fenrevo.objects.Route
import com.fenrevo.fenrevo.objects.Trip
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.maps.android.PolyUtil

/**
 * Path editor opened from RouteDetailsActivity. It shows the trip's current path and the points
 * being edited as draggable markers; sending stores the edit in /global/maintenance/paths/, the
 * collection RouteDetailsActivity.checkEditPath queries: a new pending edit, or the edit named by
 * extra-edit-doc-id when one is resumed.
 */
class PathEditActivity : BaseActivity(), OnMapReadyCallback {
    private var cityConfig: ConfigCiudad? = null
    private var trip: Trip? = null
    private var editDocId: String? = null
    /**
     * Overwritten in onCreate by the extra, or, when the extra is absent, by whether the trip's
     * directionId is 0.
     */
    private var going = true
    /**
     * The path as it is now. It is drawn once for reference and never changed.
     */
    private val pathPoints = ArrayList<LatLng>()
    /**
     * Starting positions for the markers. They are sent as they are only when no marker could be
     * created.
     */
    private val editPoints = ArrayList<LatLng>()
    /**
     * Kept in the same order as the points they were created from. Their current positions are the
     * edited path.
     */
    private val editMarkers = ArrayList<Marker>()
    /**
     * Holds the single edited line, which is replaced on each redraw.
     */
    private var editPolyline: Polyline? = null
    /**
     * Set in onMapReady. drawEditedPath is called only from there and from the drag listener, so
     * it never runs before this is set.
     */
    private lateinit var map: GoogleMap
    /**
     * Kept in the saved state so the container gets the same id after recreation.
     */
    private var mapContainerId = View.NO_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cityConfig = intent.getParcelableExtra("extra-config-ciudad")
        trip = intent.getParcelableExtra("extra-trip")
        editDocId = intent.getStringExtra("extra-edit-doc-id")
        // Without the extra: a trip with directionId 0 counts as going, and a missing trip counts
        // as not going because null == 0 is false.
        going = intent.getBooleanExtra("extra-path-type", trip?.directionId == 0)
        title = intent.getParcelableExtra<Route>("extra-route")?.routeName
        // A new edit sends the path as PuntoRecorrido; a resumed edit sends it as LatLng.
        intent.getParcelableArrayListExtra<Parcelable>("extra-path-points")?.forEach {
            // Each element that is not a PuntoRecorrido is cast to LatLng. PuntoRecorrido
            // coordinates are converted to Double.
            pathPoints.add(if (it is PuntoRecorrido) LatLng(it.lat.toDouble(), it.lng.toDouble()) else it as LatLng)
        }
        val saved = intent.getParcelableArrayListExtra<PuntoRecorrido>("extra-edit-path-points")
        // With no saved edit, editing starts from a copy of the current path. Saved points are put
        // in `order` first, so orders 2, 0, 1 are placed as 0, 1, 2.
        if (saved.isNullOrEmpty()) editPoints.addAll(pathPoints)
        else saved.sortedBy { it.order }.forEach { editPoints.add(LatLng(it.lat.toDouble(), it.lng.toDouble())) }

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(Button(this).apply {
            setText(R.string.send)
            setOnClickListener { sendPathEdit() }
        })
        // The saved id is reused so that the fragment restored into this container is found below;
        // otherwise a new id is generated.
        mapContainerId = savedInstanceState?.getInt("map-container-id", View.NO_ID)?.takeIf { it != View.NO_ID } ?: View.generateViewId()
        val mapContainer = FrameLayout(this).apply { id = mapContainerId }
        root.addView(mapContainer, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        // commitNow attaches the new fragment straight away, before getMapAsync is called on it.
        val mapFragment = supportFragmentManager.findFragmentById(mapContainer.id) as? SupportMapFragment
            ?: SupportMapFragment().also { supportFragmentManager.beginTransaction().add(mapContainer.id, it).commitNow() }
        mapFragment.getMapAsync(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("map-container-id", mapContainerId)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        if (pathPoints.isNotEmpty()) {
            // Drawn only when there is a path, and left on the map for the whole session.
            map.addPolyline(PolylineOptions().apply { pathPoints.forEach { add(it) } }.color(Color.GRAY).width(8f))
        }
        for (point in editPoints) {
            // A null marker is skipped, so editMarkers can end up shorter than editPoints.
            map.addMarker(MarkerOptions().position(point).draggable(true))?.let { editMarkers.add(it) }
        }
        // Draws the starting edited line before any drag.
        drawEditedPath()
        map.setOnMarkerDragListener(object : GoogleMap.OnMarkerDragListener {
            override fun onMarkerDragStart(marker: Marker) {}
            override fun onMarkerDrag(marker: Marker) {}
            // The line is redrawn only when a drag ends, not on every move.
            override fun onMarkerDragEnd(marker: Marker) = drawEditedPath()
        })
        if (editPoints.isNotEmpty()) {
            // Takes in both the old and the edited points, so the camera frames each of them, with
            // 50 px of padding.
            val bounds = LatLngBounds.Builder()
            (pathPoints + editPoints).forEach { bounds.include(it) }
            // Bounds need the map's size: once it is laid out.
            map.setOnMapLoadedCallback { map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 50)) }
        }
    }

    private fun drawEditedPath() {
        // Removing the previous line keeps just one edited line on the map.
        editPolyline?.remove()
        // Follows marker order, so a dragged marker bends the line at its own place in the
        // sequence.
        editPolyline = map.addPolyline(PolylineOptions().apply { editMarkers.forEach { add(it.position) } }.width(8f))
    }

    private fun sendPathEdit() {
        val edit = HashMap<String, Any?>()
        // Falls back to the untouched editPoints when no marker exists, for example when the map
        // never became ready.
        edit["polyline_after"] = PolyUtil.encode(if (editMarkers.isEmpty()) editPoints else editMarkers.map { it.position })
        // The server fills in the time when the write arrives, not the device.
        edit["timestamp"] = FieldValue.serverTimestamp()
        val paths = FirebaseFirestore.getInstance().collection("/global/maintenance/paths/")
        // A resumed edit changes only polyline_after and timestamp. Its user, city, path,
        // direction and status stay as they were.
        val task = if (editDocId != null) {
            paths.document(editDocId!!).update(edit)
        } else {
            // Only a new edit records who sent it, for which path and direction, and starts as
            // pending. The uid is null when nobody is signed in.
            edit["user_id"] = FirebaseAuth.getInstance().currentUser?.uid
            edit["city_id"] = cityConfig?.cityId
            edit["path_id"] = trip?.shapeId
            edit["going"] = going
            edit["status"] = "pending"
            paths.add(edit)
        }
        task.addOnCompleteListener {
            // On failure the screen stays open with a toast, so the user can send again.
            if (it.isSuccessful) finish()
            else Toast.makeText(this, R.string.error_sending_report, Toast.LENGTH_SHORT).show()
        }
    }
}

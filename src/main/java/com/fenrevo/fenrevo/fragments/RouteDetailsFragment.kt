/*
 * Shows one trip of a route on a map inside a child SupportMapFragment, with a button per trip
 * plus frequency and share buttons. RouteDetailsActivity supplies the data through
 * parseTripsByRoute, which fills trips and tripsArray, builds the buttons and calls setTrip.
 * setTrip picks the trip's stops by shape_id, finds the nearest stop, redraws and restarts the
 * refresh timer. Drawing needs both the map and the trip, so drawTrip is called from onMapReady
 * and from setTrip and returns early without the map. Vehicle positions either go through
 * RealtimeLoaderCoroutine or through fetchRouteVehicles, which ends in updateVehicleMarkers.
 */
package com.fenrevo.fenrevo.fragments

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.util.RealtimeRepository
import com.facebook.common.executors.CallerThreadExecutor
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequest
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.activities.RouteDetailsActivity
import com.fenrevo.fenrevo.activities.RouteFrequenciesActivity
import com.fenrevo.fenrevo.activities.TripTypeToken
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Route
import com.fenrevo.fenrevo.objects.Stop
import com.fenrevo.fenrevo.objects.Trip
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.gson.Gson
import com.google.maps.android.PolyUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The route tab of RouteDetailsActivity: the current trip's path and stops on a map with the
 * route's vehicles (refreshed by RefreshCountDownTimer), one button per trip to switch direction,
 * the trip's frequencies and an app share.
 */
class RouteDetailsFragment : Fragment(), OnMapReadyCallback {
    var ciudad: ConfigCiudad? = null
    var route: Route? = null
    /**
     * Changed only through setTrip, so the stops and the drawing follow it.
     */
    var trip: Trip? = null
        private set
    /**
     * Recomputed on each setTrip. It is null when the trip has no stops.
     */
    var nearestStop: Stop? = null
    /**
     * Null until onMapReady and again after onDestroyView. drawTrip and updateVehicleMarkers
     * return early while it is null.
     */
    var googleMap: GoogleMap? = null
    /**
     * Each updateVehicleMarkers call first removes these markers from the map and empties the
     * list.
     */
    val busMarkers: MutableList<Marker> = ArrayList()

    private var fromLink = false
    private var trips = ArrayList<Trip>()
    /**
     * The raw trips JSON is kept because each trip's stops are read from it, not from the parsed
     * Trip objects.
     */
    private var tripsArray = JSONArray()
    private var stops = ArrayList<Stop>()
    /**
     * Holds the drawn path polyline and stop markers. It is typed Any because both kinds share the
     * list, and drawTrip removes them all before drawing again.
     */
    private val tripMarks = ArrayList<Any>()
    private var refreshTimer: RefreshCountDownTimer? = null
    private var tripButtons: LinearLayout? = null
    /**
     * The id is kept in saved state, so a re-created view gets the same id. findFragmentById can
     * then find the restored map fragment instead of adding a second one.
     */
    private var mapContainerId = View.NO_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ciudad = requireArguments().getParcelable("extra-config-ciudad")
        // A route already set on this instance is kept, and the argument is used only when none is
        // set.
        route = route ?: requireArguments().getParcelable("extra-route")
        fromLink = requireArguments().getBoolean("extra-from-link")
        // Without saved state the current value stays, and onCreateView generates an id when that
        // is still NO_ID.
        mapContainerId = savedInstanceState?.getInt("map-container-id", View.NO_ID) ?: mapContainerId
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("map-container-id", mapContainerId)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        tripButtons = LinearLayout(context)
        root.addView(tripButtons)
        val actions = LinearLayout(context)
        actions.addView(Button(context).apply {
            setText(R.string.navigation_frequencies)
            setOnClickListener { openFrequencies() }
        })
        actions.addView(Button(context).apply {
            setText(R.string.share)
            setOnClickListener { shareApp() }
        })
        root.addView(actions)
        if (mapContainerId == View.NO_ID) mapContainerId = View.generateViewId()
        val mapContainer = FrameLayout(context).apply { id = mapContainerId }
        // A height of 0 with weight 1 gives the map the space left below the button rows.
        root.addView(mapContainer, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        // A restored map fragment is reused. Otherwise a new one is added with commitNow, so it is
        // attached synchronously before getMapAsync is called.
        val mapFragment = childFragmentManager.findFragmentById(mapContainerId) as? SupportMapFragment
            ?: SupportMapFragment().also { childFragmentManager.beginTransaction().add(mapContainer.id, it).commitNow() }
        mapFragment.getMapAsync(this)
        // Rebuilds the buttons from any trips already parsed, since onDestroyView dropped the old
        // container.
        showTripButtons()
        return root
    }

    override fun onMapReady(map: GoogleMap) {
        googleMap = map
        // Draws at once when the trip arrived before the map.
        drawTrip()
    }

    override fun onDestroyView() {
        // Nothing in onCreateView starts the timer again, so after the view is re-created only the
        // next setTrip restarts the refresh.
        refreshTimer?.cancel()
        refreshTimer = null
        googleMap = null
        busMarkers.clear()
        tripMarks.clear()
        tripButtons = null
        super.onDestroyView()
    }

    /** Shows [trip] (the activity's chosen trip); its stops come from the route's trips JSON. */
    fun setTrip(trip: Trip?) {
        this.trip = trip
        // A fresh list, so the previous trip's stops never mix in.
        stops = ArrayList()
        for (i in 0 until tripsArray.length()) {
            val item = tripsArray.getJSONObject(i)
            // Trips are matched on shape_id, and the first match wins. optString gives "" for a
            // missing field, so a null trip matches nothing and stops stays empty.
            if (item.optString("shape_id") == trip?.shapeId) {
                // Each stop is parsed by passing its JSON text through Gson.
                item.optJSONArray("stops")?.let { array ->
                    for (j in 0 until array.length()) stops.add(Gson().fromJson(array.getJSONObject(j).toString(), Stop::class.java))
                }
                break
            }
        }
        // Sorting by stopOrder makes the markers and the first stop follow the trip, whatever
        // order the JSON lists them in.
        stops.sortBy { it.stopOrder }
        nearestStop = findNearestStop()
        drawTrip()
        // The refresh starts only once trips are loaded. An empty trips array starts none.
        if (tripsArray.length() > 0) startRefresh()
    }

    /** Reads the trips of the route JSON RouteDetailsActivity fetched and shows the current one. */
    fun parseTripsByRoute(routeJson: String) {
        // Throws JSONException when the text is not JSON or has no trips array.
        tripsArray = JSONObject(routeJson).getJSONArray("trips")
        trips = ArrayList()
        for (i in 0 until tripsArray.length()) {
            trips.add(Gson().fromJson(tripsArray.getJSONObject(i).toString(), TripTypeToken().type))
        }
        showTripButtons()
        // Keeps the trip already chosen. Otherwise it takes the first trip with direction 0, else
        // the first trip, else null. For example, trips with directions [1, 0] select the second.
        setTrip(trip ?: trips.firstOrNull { it.directionId == 0 } ?: trips.firstOrNull())
    }

    /** A deep link opens the screen before its route is known; the route arrives here. */
    fun onDeepLinkRouteLoaded(route: Route?) {
        this.route = route
        // Redraws so the path takes the newly known route's colour.
        drawTrip()
    }

    private fun showTripButtons() {
        // Returns while no view exists. onCreateView calls this again.
        val buttons = tripButtons ?: return
        buttons.removeAllViews()
        for (t in trips) {
            buttons.addView(Button(buttons.context).apply {
                text = t.tripHeadSign
                setOnClickListener {
                    // Switches the trip here first, then reports it to the activity.
                    setTrip(t)
                    (activity as? RouteDetailsActivity)?.updateTrip(t)
                }
            })
        }
    }

    private fun findNearestStop(): Stop? {
        // Without a known user location, the first stop in order is used. With no stops, both
        // branches give null.
        val location = UalabeeUser.getInstance().location ?: return stops.firstOrNull()
        return stops.minByOrNull {
            val distance = FloatArray(1)
            // Straight-line distance in metres. Every stop must have stopLat and stopLon, since
            // the !! throws on null.
            Location.distanceBetween(location.latitude, location.longitude, it.stopLat!!.toDouble(), it.stopLon!!.toDouble(), distance)
            distance[0]
        }
    }

    private fun drawTrip() {
        // Returns until the map is ready, and onMapReady calls it again.
        val map = googleMap ?: return
        // Clears the previous trip's path and stops first, so switching trips leaves no leftovers.
        tripMarks.forEach { if (it is Marker) it.remove() else (it as Polyline).remove() }
        tripMarks.clear()
        // shape is an encoded polyline. Without one, the map stays cleared and nothing new is
        // drawn.
        val path = trip?.shape?.let { PolyUtil.decode(it) } ?: return
        // routeColor is hex without the hash. For example, "FF0000" gives red, while a null or
        // malformed value makes parseColor throw and blue is used.
        val color = runCatching { Color.parseColor("#" + route?.routeColor) }.getOrDefault(Color.BLUE)
        map.addPolyline(PolylineOptions().apply { path.forEach { add(it) } }.color(color).width(10f))?.let { tripMarks.add(it) }
        for (stop in stops) {
            map.addMarker(MarkerOptions().position(LatLng(stop.stopLat!!.toDouble(), stop.stopLon!!.toDouble())).title(stop.stopName))
                ?.let { tripMarks.add(it) }
        }
        // Building bounds needs at least one point, hence the check. The padding of 50 is in
        // pixels.
        if (path.isNotEmpty()) {
            val bounds = LatLngBounds.Builder()
            path.forEach { bounds.include(it) }
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 50))
        }
    }

    private fun startRefresh() {
        // Cancels any running timer first, so repeated setTrip calls keep only one.
        refreshTimer?.cancel()
        refreshTimer = RefreshCountDownTimer(Long.MAX_VALUE, this, 30_000L)
        refreshTimer?.start()
    }

    fun buildStopIcon(bitmap: Bitmap): BitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap)

    /**
     * Replaces the vehicle markers with one per entry of [realtimes] that has a position
     * ("latitude", "longitude", optional "bearing"), drawn with the route's transport icon.
     */
    fun updateVehicleMarkers(realtimes: JSONArray?, tripsArray: JSONArray) {
        // Old markers go even when the method then returns early, so a missing reply leaves no
        // stale vehicles on the map.
        busMarkers.forEach { it.remove() }
        busMarkers.clear()
        if (realtimes == null || googleMap == null) return
        // Without the route's transport icon, no vehicle is drawn.
        val iconUrl = route?.transportType?.icon ?: return
        for (i in 0 until realtimes.length()) {
            val vehicle = realtimes.optJSONObject(i) ?: continue
            // Entries lacking either coordinate are skipped. The bearing is optional and passed on
            // as rotation, or null when absent.
            if (!vehicle.has("latitude") || !vehicle.has("longitude")) continue
            val options = MarkerOptions().position(LatLng(vehicle.getDouble("latitude"), vehicle.getDouble("longitude")))
            val rotation = if (vehicle.has("bearing")) vehicle.getInt("bearing") else null
            // Each vehicle gets its own image request. The decoded icon goes to
            // MarkerIconSubscriber together with the prepared options, on whichever thread
            // delivers the result.
            val source = Fresco.getImagePipeline().fetchDecodedImage(ImageRequest.fromUri(iconUrl), context)
            source.subscribe(
                MarkerIconSubscriber(source as DataSource<CloseableReference<CloseableImage?>?>, iconUrl, this, true, true, route?.routeShortName, rotation, false, options),
                CallerThreadExecutor.getInstance()
            )
        }
    }

    /** With the realtime hub: the vehicles reported for the route's trips at the nearest stop. */
    fun startVehiclePositionsFetch() {
        // Captures the current array, so a later parseTripsByRoute, which replaces the field, does
        // not change what this fetch uses.
        val array = tripsArray
        // Runs in the fragment's lifecycle scope, so it is cancelled when the fragment is
        // destroyed.
        lifecycleScope.launch { RealtimeLoaderCoroutine(this@RouteDetailsFragment, array).run() }
    }

    /**
     * These three entry points all run the same route-feed fetch.
     */
    fun startBuenosAiresFetch() = fetchRouteVehicles()

    fun startScltransFetch() = fetchRouteVehicles()

    fun startMontevideoFetch() = fetchRouteVehicles()

    /** The cities without the hub: the route feed's vehicle positions for the current direction. */
    private fun fetchRouteVehicles() {
        val config = ciudad ?: return
        val routeId = route?.routeId ?: return
        // With no trip, or no direction, the request asks for direction 0.
        val task = RealtimeRepository.VehiclePositionsTask(config.cityId, routeId, trip?.directionId ?: 0)
        val array = tripsArray
        lifecycleScope.launch {
            // The task runs on the IO dispatcher. The markers are then updated back on the main
            // thread, where lifecycleScope launched the coroutine.
            val json = withContext(Dispatchers.IO) { with(task) { invoke() } }
            // A null reply or a missing result clears the vehicle markers and draws none.
            updateVehicleMarkers(json?.optJSONArray("result"), array)
        }
    }

    private fun openFrequencies() {
        val intent = Intent(requireContext(), RouteFrequenciesActivity::class.java)
        intent.putExtra("extra-config-ciudad", ciudad)
        // The casts select the Parcelable overload of putExtra for values that may be null.
        intent.putExtra("extra-route", route as Parcelable?)
        intent.putExtra("extra-trip", trip as Parcelable?)
        startActivity(intent)
    }

    /** Shares the app with a short link that RouteDetailsActivity closes on when opened. */
    private fun shareApp() {
        val config = ciudad ?: return
        // ShareLinkCallback handles success, while a failure sets false. trySetResult does not
        // throw if the source already holds a result.
        val source = TaskCompletionSource<Boolean>()
        FirebaseDynamicLinks.getInstance().createDynamicLink()
            .setLink(Uri.parse("https://" + getString(R.string.dlink_domain) + "/share_app_from_route_details"))
            .setDomainUriPrefix(getString(R.string.invitation_deep_link))
            .buildShortDynamicLink()
            .addOnSuccessListener(ShareLinkCallback(config, "route_details", requireContext(), source))
            .addOnFailureListener { source.trySetResult(false) }
    }

    companion object {
        /**
         * The values travel as arguments, so a fragment re-created by the system gets them back in
         * onCreate.
         */
        fun newInstance(config: ConfigCiudad?, route: Route?, fromLink: Boolean) = RouteDetailsFragment().apply {
            arguments = bundleOf("extra-config-ciudad" to config, "extra-route" to route, "extra-from-link" to fromLink)
        }
    }
}

package com.fenrevo.fenrevo.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.os.ResultReceiver
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.os.ParcelCompat
import androidx.core.view.doOnLayout
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.ads.CancelReasonSheet
import app.geo.RideRepository
import androidx.recyclerview.widget.LinearLayoutManager
import app.adapters.StepAdapter
import app.databinding.ActivitySearchResultDetailsBinding
import app.geo.TripDetailsRequest
import app.util.AppUtils2
import base.BaseActivity
import com.facebook.common.executors.CallerThreadExecutor
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.CityBikesStation
import com.fenrevo.fenrevo.objects.CommonResult
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Leg
import com.fenrevo.fenrevo.objects.MotoTaxiDriver
import com.fenrevo.fenrevo.objects.NotifStep
import com.fenrevo.fenrevo.objects.Route
import com.fenrevo.fenrevo.objects.SearchResult
import com.fenrevo.fenrevo.objects.Step
import com.fenrevo.fenrevo.objects.Stop
import com.fenrevo.fenrevo.objects.TransportType
import com.fenrevo.fenrevo.objects.TripDetail
import com.fenrevo.fenrevo.services.MotoTaxiTripService
import com.fenrevo.fenrevo.services.TripCompanionService
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Dash
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.maps.android.ui.IconGenerator
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import util.Utils
import java.lang.ref.WeakReference

/**
 * Trip details / live trip: shows one planned trip (extra-result or the trip service's
 * search_result) on the map with its legs and one step card per leg, and starts trip mode
 * (TripCompanionService) from its start button.
 */
class SearchResultDetailsActivity : BaseActivity(), OnMapReadyCallback {
    lateinit var binding: ActivitySearchResultDetailsBinding
    lateinit var mMap: GoogleMap
    lateinit var result: SearchResult
    @JvmField var cityConfig: ConfigCiudad? = null
    val handler = Handler(Looper.getMainLooper())
    var boundsBuilder = LatLngBounds.Builder()
    var countdownTimer: CountDownTimer? = null
    var activeLegCount = 0
    var dataStore: Deferred<ArrayList<TripDetail>?>? = null
    val adList = ArrayList<Route>()
    /** Transport type of each non-walking leg, in order. */
    val searchMarkers = ArrayList<TransportType>()
    /** Route name of each non-walking leg, in order. */
    val busMarkers = ArrayList<Any?>()

    private var resultType = 0
    private var startAddress: String? = null
    private var endAddress: String? = null
    var positionA: LatLng? = null
    var positionB: LatLng? = null
    var iconA: Bitmap? = null
    var iconB: Bitmap? = null
    private val steps = ArrayList<Step>()
    private val bikeStations = ArrayList<CityBikesStation>()
    private var selectedBikeStation: CityBikesStation? = null
    private var driverMarker: Marker? = null
    /** Bounds of each leg's stops, by the leg's index among the non-walking legs. */
    private val legBounds = ArrayList<LatLngBounds.Builder?>()
    /** The moto-taxi ride's driver as the ride's pushes tell it to the open screen. */
    private var rideDriver: MotoTaxiDriver? = null
    private val rideUpdates = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            intent.getParcelableExtra<MotoTaxiDriver>("moto-taxi-driver")?.let { rideDriver = it }
            showRide()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySearchResultDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Screens put the extra-* names; the trip service's reopen intent puts its own names.
        cityConfig = intent.getParcelableExtra("extra-config-ciudad") ?: intent.getParcelableExtra("config_ciudad")
        val searchResult: SearchResult? = intent.getParcelableExtra("extra-result") ?: intent.getParcelableExtra("search_result")
        if (searchResult == null || cityConfig == null) {
            finish()
            return
        }
        result = searchResult
        // The trip service's updates go to the screen of the trip in progress: the one that starts
        // trip mode, the one its notification reopens (search_result), or that screen recreated.
        if (intent.hasExtra("search_result") || savedInstanceState != null && liveScreen?.get()?.isDestroyed != false)
            liveScreen = WeakReference(this)
        resultType = intent.getIntExtra("result-type", intent.getIntExtra("transportType", 0))
        startAddress = intent.getStringExtra("extra-start-location-address") ?: intent.getStringExtra("start_address")
        endAddress = intent.getStringExtra("extra-end-location-address") ?: intent.getStringExtra("end_address")
        positionA = intent.getParcelableExtra("position-a") ?: intent.getParcelableExtra("start_location")
        positionB = intent.getParcelableExtra("position-b") ?: intent.getParcelableExtra("end_location")
        iconA = intent.getParcelableExtra("extra-bitmap-icon-a") ?: intent.getParcelableExtra("bitmap_icon_A")
        iconB = intent.getParcelableExtra("extra-bitmap-icon-b") ?: intent.getParcelableExtra("bitmap_icon_B")
        activeLegCount = legOfStep(intent.getIntExtra("current_step_index", 0))
        intent.getParcelableExtra<CityBikesStation>("closest_bike_station_to_starting_point")?.let { bikeStations.add(it) }
        intent.getParcelableExtra<CityBikesStation>("closest_bike_station_to_ending_point")?.let { bikeStations.add(it) }
        selectedBikeStation = bikeStations.firstOrNull()
        // Until the trip ends: transit itineraries refresh their realtime arrivals, others re-run their update.
        val untilEnd = maxOf(result.endTime - System.currentTimeMillis(), 0L)
        countdownTimer = if (result is CommonResult) RefreshTimer(untilEnd, this)
            else ResultCancelTimer(Ref.LongRef().apply { element = untilEnd }, Ref.ObjectRef(), this, 10_000L)

        for (leg in result.secondaryLegs.filter { it.mode != "WALK" }) {
            AppUtils2.getTransportationTypeById(cityConfig!!.transportTypes, leg.transportTypeId)?.let { searchMarkers.add(it) }
            busMarkers.add(leg.route ?: leg.routeName)
        }

        binding.tripTitle.text = listOfNotNull(startAddress, endAddress).joinToString(" → ")
        binding.tripStepRecycler.layoutManager = LinearLayoutManager(this)
        binding.tripStepRecycler.adapter = StepAdapter(steps)
        applyResult(result)
        binding.startTripButton.setOnClickListener { startTripMode() }
        if (resultType == 9) {
            LocalBroadcastManager.getInstance(this).registerReceiver(rideUpdates, IntentFilter("mototaxi"))
            showRide()
        }

        (supportFragmentManager.findFragmentById(R.id.result_map) as SupportMapFragment).getMapAsync(this)
        // The trip-end notification (2002) reopens this screen to rate the trip that trip mode saved.
        if (intent.getBooleanExtra("show_satisfaction_survey", false)) {
            app.ads.TripSurveyFragment.newInstance().apply { setCity(cityConfig) }.show(supportFragmentManager, "trip_survey")
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        lifecycleScope.RouteLoadCoroutine(this)
        if (resultType == 9) lifecycleScope.launch { showRideOnMap() }
    }

    override fun onDestroy() {
        countdownTimer?.cancel()
        handler.removeCallbacksAndMessages(null)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(rideUpdates)
        super.onDestroy()
    }

    /** The bike stations of the trip's ends, with the city's bike icon (the start station selected). */
    fun drawBikeStations() {
        val iconUri = cityConfig?.conf?.bikeIcon
        if (bikeStations.isEmpty() || iconUri.isNullOrEmpty()) return
        val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(iconUri)).build()
        val source = Fresco.getImagePipeline().fetchDecodedImage(request, this)
        source.subscribe(
            BikeIconSubscriber(source, request, this, IconGenerator.STYLE_WHITE, IconGenerator.STYLE_GREEN),
            CallerThreadExecutor.getInstance()
        )
    }

    fun getCityConfig(): ConfigCiudad = cityConfig!!

    fun getBikeMarkers(): ArrayList<CityBikesStation> = bikeStations

    fun getSelectedBikeStation(): CityBikesStation? = selectedBikeStation

    fun getPendingStops(): ArrayList<LatLngBounds.Builder?> = legBounds

    fun getDriverMarker(): Marker? = driverMarker

    /** Fetches the route and stops of every transit leg's shape (tripPlanner/getTripsDetails) once. */
    suspend fun fetchDataSuspend() {
        if (dataStore == null) {
            val shapes = ArrayList(result.secondaryLegs.filter { it.mode != "WALK" }.map { it.shapeId })
            dataStore = TripDetailsRequest(cityConfig!!.cityId, shapes).deferredFetchTripDetails()
        }
        dataStore?.await()
    }

    /** Starts one refresh of the trip: the details are fetched again and the result re-applied. */
    fun launchUpdateJob(): Deferred<*> = lifecycleScope.async {
        fetchDataSuspend()
        applyResult(result)
    }

    /** Shows [result]: one step card per leg and the trip times. */
    fun applyResult(result: SearchResult) {
        this.result = result
        steps.clear()
        for (leg in result.secondaryLegs) {
            steps.add(legStep(leg))
        }
        binding.tripStepRecycler.adapter?.notifyDataSetChanged()
        binding.progressDialog.hide()
    }

    /** Rebuilds the step card of [leg] (e.g. after its GPS arrivals came in). */
    fun buildLegResult(leg: Leg) {
        val index = result.secondaryLegs.indexOf(leg)
        if (index < 0) return
        runOnUiThread {
            steps[index] = legStep(leg)
            binding.tripStepRecycler.adapter?.notifyItemChanged(index)
        }
    }

    private fun legStep(leg: Leg): Step {
        val name = if (leg.mode == "WALK") legEnd(leg)
            else getString(R.string.trip_step_ride, listOfNotNull(leg.route ?: leg.routeName, leg.headsign).joinToString(" - "), legEnd(leg))
        return Step(name, "CONTINUE", null, null)
    }

    /** Where [leg] ends: its stop, or the search's end address for the walk to the destination. */
    private fun legEnd(leg: Leg): String? = leg.to.name?.takeIf { it.isNotBlank() } ?: endAddress

    /** The leg that trip-mode step [step] follows: a walk is one step, a ride two (its wait and the ride). */
    fun legOfStep(step: Int): Int {
        var steps = 0
        result.secondaryLegs.forEachIndexed { i, leg ->
            steps += if (leg.mode == "WALK") 1 else 2
            if (step < steps) return i
        }
        return maxOf(result.secondaryLegs.size - 1, 0)
    }

    /**
     * Keeps the trip for the survey that its end asks for (TripSurveyFragment reads it): the two
     * addresses, each ride's line and colour, the itinerary and the search's id as notification 2002 gives it.
     */
    private fun saveTripForSurvey() {
        val itinerary = result as? CommonResult ?: return
        val routes = org.json.JSONArray()
        for (leg in itinerary.secondaryLegs.filter { it.mode != "WALK" }) {
            routes.put(org.json.JSONObject().put("route_name", leg.route ?: leg.routeName).put("route_color", leg.routeColor ?: "000000"))
        }
        if (routes.length() == 0) return
        val user = com.fenrevo.fenrevo.objects.UalabeeUser.getInstance()
        val trip = org.json.JSONObject()
            .put("start_location_address", startAddress)
            .put("end_location_address", endAddress)
            .put("routes_information", routes)
            .put("common_result", kotlinx.serialization.json.Json.encodeToString(CommonResult.serializer(), itinerary))
            .put("search_uuid", "${user.userId}_${user.lastSearchTimestamp}")
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(this).edit().putString("pref-key-save-trip-data", trip.toString()).apply()
    }

    /**
     * Draws [points] (an encoded polyline) in [color], dashed for walking, and returns its points.
     */
    suspend fun pollDriverSuspend(points: String?, isWalk: Boolean, color: Int, visible: Boolean): List<LatLng> {
        val latLngs = withContext(Dispatchers.Default) { AppUtils2.decodePolyline(points).filterNotNull() }
        withContext(Dispatchers.Main) {
            if (!visible) return@withContext
            val options = PolylineOptions().width(if (isWalk) 10f else 14f).color(if (isWalk) Color.GRAY else color)
            if (isWalk) options.pattern(listOf(Dash(20f), Gap(10f)))
            latLngs.forEach { options.add(it) }
            mMap.addPolyline(options)
        }
        return latLngs
    }

    /**
     * Shows a transit leg: its stops (cut to the leg) as markers, the leg's bounds, and its
     * polyline drawn in [color]; the drawing joins [deferreds].
     */
    fun startLegTrip(
        scope: CoroutineScope, tripDetail: TripDetail, leg: Leg, color: Int, routeMarker: String?,
        deferreds: ArrayList<Deferred<*>>?, index: Int
    ) {
        val stops = reduceRouteStops(tripDetail.stops, leg)
        tripDetail.reducedRouteStops = stops
        val bounds = LatLngBounds.Builder()
        for (stop in stops) {
            val position = stop.latLng ?: continue
            bounds.include(position)
            mMap.addMarker(MarkerOptions().position(position).title(stop.stopName).snippet(routeMarker).zIndex(3f))
        }
        // By the leg's place among all legs, as the step cards and activeLegCount count them.
        val legIndex = result.secondaryLegs.indexOf(leg).takeIf { it >= 0 } ?: index
        while (legBounds.size <= legIndex) legBounds.add(null)
        legBounds[legIndex] = bounds
        val drawing = scope.async { pollDriverSuspend(leg.points, false, color, true) }
        deferreds?.add(drawing)
    }

    /** Starts trip mode: the trip companion service with this trip, its stops and notification steps. */
    private fun startTripMode() {
        val legs = result.secondaryLegs
        val mainStops = ArrayList<Stop>()
        val allStops = ArrayList<Stop>()
        val notificationSteps = ArrayList<NotifStep>()
        for (leg in legs) {
            if (leg.mode == "WALK") {
                notificationSteps.add(LegNotifStep(getString(R.string.trip_step_walk), getString(R.string.trip_step_until, legEnd(leg)), null, null, leg))
                continue
            }
            val transportType = AppUtils2.getTransportationTypeById(cityConfig!!.transportTypes, leg.transportTypeId)
            val boarding = Stop(leg, false, transportType)
            mainStops.add(boarding)
            mainStops.add(Stop(leg, true, transportType))
            leg.details?.reducedRouteStops?.let { allStops.addAll(it) }
            val routeName = leg.route ?: leg.routeName ?: leg.mode
            notificationSteps.add(WaitNotifStep(routeName, boarding.stopName ?: "", null, null, boarding))
            notificationSteps.add(LegNotifStep(routeName, getString(R.string.trip_step_until, legEnd(leg)), null, null, leg))
        }
        if (notificationSteps.isEmpty()) return
        saveTripForSurvey()
        // Arms the arrival alert: the service sends it once, near the destination, while this is false.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("key-preference-geofence-activo", false).apply()

        val intent = Intent(this, TripCompanionService::class.java)
        intent.putExtra("extra-started-from", "search_result_details")
        intent.putExtra("result_type", resultType)
        intent.putExtra("start_location", positionA)
        intent.putExtra("end_location", positionB)
        intent.putExtra("start_address", startAddress)
        intent.putExtra("end_address", endAddress)
        intent.putExtra("bitmap_icon_A", iconA)
        intent.putExtra("bitmap_icon_B", iconB)
        intent.putExtra("distance", legs.sumOf { it.distance })
        intent.putExtra("duration", result.duration.toDouble())
        intent.putParcelableArrayListExtra("stops", allStops)
        intent.putParcelableArrayListExtra("main_stops", mainStops)
        (result as? CommonResult)?.let { intent.putExtra("common_result", it as Parcelable) }
        intent.putExtra("config_ciudad", cityConfig)
        intent.putExtra("search_result", result as Parcelable)
        liveScreen = WeakReference(this)
        intent.putExtra("receiver", TripModeResultReceiver(this))
        intent.putParcelableArrayListExtra("notification_steps", notificationSteps)
        ContextCompat.startForegroundService(this, intent)
    }

    /**
     * The moto-taxi ride (result type 9): once requested, its driver (or the wait for one); the button requests the
     * ride, and once requested cancels it with a reason. A ride that nobody or the driver took back is over.
     */
    private fun showRide() {
        val state = tripState
        if (state == TripState.TRIP_CANCELED || state == TripState.DRIVER_CANCELED_TRIP || state == TripState.TRIP_FINISHED) taxiRideId = null
        val driver = rideDriver ?: MotoTaxiTripService.getDriver()
        binding.summaryView.visibility = if (taxiRideId == null) View.GONE else View.VISIBLE
        binding.summaryView.text = when {
            driver == null -> getString(R.string.looking_for_driver)
            state == TripState.DRIVER_ARRIVED -> getString(R.string.taxi_driver_at_meeting_point, driver.displayName, driver.vehiclePlate, startAddress)
            else -> getString(R.string.moto_taxi_trip_notification_text, driver.displayName, driver.vehiclePlate, endAddress)
        }
        binding.startTripButton.setText(if (taxiRideId == null) R.string.request_moto_taxi else R.string.cancel)
        binding.startTripButton.setOnClickListener { if (taxiRideId == null) requestRide() else cancelRide() }
    }

    /** Requests the ride (taxiRides/request); the requested ride is the selected result the ride's pushes open. */
    private fun requestRide() {
        binding.startTripButton.isEnabled = false
        lifecycleScope.launch {
            val id = try {
                RideRepository.requestRide(cityConfig!!.cityId, result, startAddress ?: "", endAddress ?: "", applicationContext)
            } catch (e: Exception) {
                null
            }
            if (id == null) {
                Toast.makeText(this@SearchResultDetailsActivity, R.string.error_could_not_initiate_taxi_ride, Toast.LENGTH_SHORT).show()
            } else {
                currentTripState = null
                rideDriver = null
                taxiRideId = id
                Utils.selectedSearchResult = result
            }
            binding.startTripButton.isEnabled = true
            showRide()
        }
    }

    /** The reasons to cancel the ride; a canceled ride ends its trip service. */
    private fun cancelRide() {
        CancelReasonSheet.create(taxiRideId) { canceled ->
            if (canceled == true) {
                taxiRideId = null
                stopService(Intent(this, MotoTaxiTripService::class.java))
                showRide()
            }
        }.show(supportFragmentManager, "cancel-reason")
    }

    /** The ride's line; the moto-taxis near its pickup until a driver takes it, then the driver where the backend has them. */
    private suspend fun showRideOnMap() {
        val leg = result.legs.firstOrNull() ?: return
        pollDriverSuspend(leg.points, false, Color.BLACK, true)
        val taxis = ArrayList<Marker>()
        while (true) {
            val id = taxiRideId
            val driver = rideDriver ?: MotoTaxiTripService.getDriver()
            if (id != null && driver != null) {
                taxis.forEach { it.remove() }
                taxis.clear()
                val driverLocation = RideRepository.fetchDriverLocation(cityConfig!!.cityId, id.toString())
                val position = if (driverLocation != null) LatLng(driverLocation.location_lat, driverLocation.location_lng) else LatLng(driver.driverLat, driver.driverLng)
                driverMarker?.position = position
                if (driverMarker == null) driverMarker = mMap.addMarker(MarkerOptions().position(position).title(driver.displayName).snippet(driver.vehiclePlate).zIndex(5f))
            } else if (taxis.isEmpty()) {
                driverMarker?.remove()
                driverMarker = null
                RideRepository.fetchMotoTaxis(LatLng(leg.from.lat, leg.from.lon), cityConfig!!.cityId, false).forEach {
                    mMap.addMarker(MarkerOptions().position(LatLng(it.location_lat, it.location_lng)))?.let(taxis::add)
                }
            }
            delay(5_000)
        }
    }

    /** Takes the trip service's updates: the current step and a refreshed result. */
    private class TripModeResultReceiver(activity: SearchResultDetailsActivity) :
        ResultReceiver(Handler(Looper.getMainLooper())) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
            if (resultData == null) return
            val activity = liveScreen?.get()?.takeUnless { it.isDestroyed } ?: return
            resultData.getParcelable<SearchResult>("newSearchResult")?.let { activity.applyResult(it) }
            if (resultData.containsKey("currentStepIndex")) {
                activity.activeLegCount = activity.legOfStep(resultData.getInt("currentStepIndex").coerceAtLeast(0))
                activity.handler.post(StepCardRefresher(activity))
                // The camera follows the leg in progress once its stops are known; at once, as the
                // fitter reads activeLegCount, which the next update may change.
                if (activity.getPendingStops().getOrNull(activity.activeLegCount) != null) {
                    val padding = Ref.IntRef().apply { element = 100 }
                    CameraBoundsFitter(activity.binding.root, IntArray(4), padding, activity).run()
                }
            }
        }
    }

    /** A notification step that follows one leg. */
    class LegNotifStep(title: String, desc: String, stepHeaderBitmap: Bitmap?, stepBitmap: Bitmap?, var leg: Leg?) :
        NotifStep(title, desc, stepHeaderBitmap, stepBitmap) {
        private constructor(parcel: Parcel) : this(
            parcel.readString() ?: "", parcel.readString() ?: "",
            ParcelCompat.readParcelable(parcel, Bitmap::class.java.classLoader, Bitmap::class.java),
            ParcelCompat.readParcelable(parcel, Bitmap::class.java.classLoader, Bitmap::class.java),
            ParcelCompat.readParcelable(parcel, Leg::class.java.classLoader, Leg::class.java)
        )

        override fun writeToParcel(dest: Parcel, flags: Int) {
            super.writeToParcel(dest, flags)
            dest.writeParcelable(leg, flags)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<LegNotifStep> {
                override fun createFromParcel(source: Parcel) = LegNotifStep(source)
                override fun newArray(size: Int): Array<LegNotifStep?> = arrayOfNulls(size)
            }
        }
    }

    /** A notification step that waits at one stop. */
    class WaitNotifStep(title: String, desc: String, stepHeaderBitmap: Bitmap?, stepBitmap: Bitmap?, var stop: Stop) :
        NotifStep(title, desc, stepHeaderBitmap, stepBitmap) {
        private constructor(parcel: Parcel) : this(
            parcel.readString() ?: "", parcel.readString() ?: "",
            ParcelCompat.readParcelable(parcel, Bitmap::class.java.classLoader, Bitmap::class.java),
            ParcelCompat.readParcelable(parcel, Bitmap::class.java.classLoader, Bitmap::class.java),
            ParcelCompat.readParcelable(parcel, Stop::class.java.classLoader, Stop::class.java)!!
        )

        override fun writeToParcel(dest: Parcel, flags: Int) {
            super.writeToParcel(dest, flags)
            dest.writeParcelable(stop, flags)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<WaitNotifStep> {
                override fun createFromParcel(source: Parcel) = WaitNotifStep(source)
                override fun newArray(size: Int): Array<WaitNotifStep?> = arrayOfNulls(size)
            }
        }
    }

    /** States of a ride-hailing trip, set by the push messages of the ride. */
    enum class TripState { ASSIGNED_DRIVER, DRIVER_ARRIVED, TRIP_STARTED, TRIP_FINISHED, TRIP_CANCELED, DRIVER_CANCELED_TRIP }

    companion object {
        private var currentTripState: TripState? = null

        /** The trip screen open now, which takes the trip service's updates. */
        private var liveScreen: WeakReference<SearchResultDetailsActivity>? = null

        val tripState: TripState?
            get() = currentTripState

        fun setTripState(state: TripState) {
            currentTripState = state
        }

        /** The moto-taxi ride requested last, until it is canceled or over (the screens its pushes open cancel it). */
        var taxiRideId: Long? = null

        /** The part of a route's [stops] that [leg] rides: from its boarding to its alighting stop. */
        fun reduceRouteStops(stops: ArrayList<Stop>, leg: Leg): ArrayList<Stop> {
            val from = stops.indexOfFirst { it.stopId == leg.from.stopId }
            val to = stops.indexOfLast { it.stopId == leg.to.stopId }
            if (from < 0 || to < from) return stops
            return ArrayList(stops.subList(from, to + 1))
        }

        fun buildLegResult(activity: SearchResultDetailsActivity, leg: Leg) = activity.buildLegResult(leg)

        suspend fun pollDriverSuspend(activity: SearchResultDetailsActivity, points: String?, isWalk: Boolean, color: Int, visible: Boolean) =
            activity.pollDriverSuspend(points, isWalk, color, visible)
    }
}

/**
 * Draws the trip: the two end markers, every walking leg, then (once the shapes' details are in)
 * every transit leg with its stops; the camera then fits the whole trip and the refresh starts.
 */
suspend fun loadRouteBlock(activity: SearchResultDetailsActivity) {
    val map = activity.mMap
    activity.binding.progressDialog.show()
    for ((position, icon) in listOf(activity.positionA to activity.iconA, activity.positionB to activity.iconB)) {
        if (position == null) continue
        val marker = MarkerOptions().position(position).zIndex(4f)
        icon?.let { marker.icon(BitmapDescriptorFactory.fromBitmap(it)) }
        map.addMarker(marker)
        activity.boundsBuilder.include(position)
    }

    // Walking, bike or car trips come with their whole path in the trip bundle.
    activity.intent.getBundleExtra("trip_bundle")?.let { RoutePolylineBoundsCoroutine(activity, it) }
    val count = Ref.IntRef()
    for (leg in activity.result.secondaryLegs.filter { it.mode == "WALK" }) {
        LegPolylineCoroutine(activity, leg, count).forEach { activity.boundsBuilder.include(it) }
    }
    activity.drawBikeStations()
    val result = activity.result
    if (result is CommonResult) {
        activity.fetchDataSuspend()
        coroutineScope {
            val drawings = Ref.ObjectRef<ArrayList<Deferred<*>>?>()
            drawings.element = ArrayList()
            LegsRenderCoroutine(result, activity, true, true, drawings)
        }
    } else {
        activity.applyResult(result)
    }
    activity.getPendingStops().forEach { bounds -> bounds?.build()?.let { activity.boundsBuilder.include(it.southwest).include(it.northeast) } }
    activity.binding.root.doOnLayout { map.moveCamera(CameraUpdateFactory.newLatLngBounds(activity.boundsBuilder.build(), 100)) }
    activity.lifecycleScope.launch { CountdownStartCoroutine(activity) }
}

/*
 * Runs a bindable foreground service that follows a planned trip. onStartCommand reads the route,
 * stops, steps and city config from its intent, requests high-accuracy location updates and posts
 * notification 2000. Each location result goes through the callback built in onCreate. That
 * callback moves the current leg and step kept in AppUtils2, rebuilds the notification through
 * createNotification, sends the step index to any ResultReceiver and, when the throttle allows,
 * posts a heartbeat and live-share waypoints. Receivers registered in onCreate react to
 * notification buttons, location-provider, connectivity and step-navigation broadcasts by changing
 * notificationState and rebuilding. onDestroy unregisters them, ends live sharing, may post a
 * survey and clears the shared trip state.
 */
package com.fenrevo.fenrevo.services

import android.Manifest
import android.app.Notification
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.location.LocationManager
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcelable
import android.os.ResultReceiver
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.core.os.bundleOf
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager

import com.facebook.common.executors.CallerThreadExecutor
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.android.gms.awareness.Awareness
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import app.geo.HeartbeatApi
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.activities.SearchResultDetailsActivity
import com.fenrevo.fenrevo.activities.SearchResultDetailsActivity.LegNotifStep
import com.fenrevo.fenrevo.activities.SearchResultDetailsActivity.WaitNotifStep
import com.fenrevo.fenrevo.objects.CityBikesStation
import com.fenrevo.fenrevo.objects.CommonResult
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Leg
import com.fenrevo.fenrevo.objects.NotifStep
import com.fenrevo.fenrevo.objects.SearchResult
import com.fenrevo.fenrevo.objects.Stop
import com.fenrevo.fenrevo.objects.TransportType
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.fenrevo.fenrevo.receivers.GeofenceReceiver
import com.fenrevo.fenrevo.receivers.NotificationDismissReceiver
import com.fenrevo.fenrevo.receivers.TripModeReceiver

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import app.routines.RoutinesSetupViewModel

import app.util.AnalyticsHelper
import utils.AppUtils
import app.util.AppUtils2
import utils.StringUtils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/**
 * Implements TripModeReceiver.ResultListener so that a screen attaching after the service started
 * can hand over its ResultReceiver through onResultReceived. Until then, or when the start intent
 * carried none, the service runs in silentMode. Most state lives in the fields below. The current
 * leg, the current step, the nearby stop and the sharing flags live in AppUtils2 instead, so any
 * other code reading them sees what this service last wrote.
 */
class TripCompanionService : Service(), TripModeReceiver.ResultListener {
    /**
     * Assigned in onStartCommand from the "search_result" extra. Any read before that, including
     * through requireSearchResult, throws UninitializedPropertyAccessException.
     */
    private lateinit var searchResult: SearchResult
    private lateinit var fusedLocationProviderClient: FusedLocationProviderClient
    /**
     * Stops from the "stops" extra, sorted by stopId, with mainStops appended afterwards for
     * transit results. Each location result searches this list for the closest stop.
     */
    private lateinit var stops: ArrayList<Stop>
    /**
     * Stops from the "main_stops" extra. Their even positions go to boardingStops and their odd
     * positions to alightingStops.
     */
    private lateinit var mainStops: ArrayList<Stop>
    /**
     * Ordered steps shown in the notification. Positions in this list are what the ResultReceiver
     * and the trip-screen intent receive as the current step index. The index is -1 when the
     * current step isn't in the list.
     */
    private var notificationSteps: ArrayList<NotifStep> = ArrayList()
    private var startLocation: LatLng? = null
    private var endLocation: LatLng? = null
    private var waypoints: String? = null
    private var startAddress: String? = null
    private var endAddress: String? = null
    /**
     * Value of the "result_type" extra. With 0 the service tracks legs, stops and steps. Any other
     * value skips that tracking and takes the alternative branches in the heartbeat,
     * finishLiveTrip and createNotification.
     */
    private var transportType: Int = 0
    private var iconBitmapA: Bitmap? = null
    private var iconBitmapB: Bitmap? = null
    private var tripBundle: Bundle? = null
    /**
     * Falls back to 1.2 when the extra is missing, as does duration. Both are only reported in the
     * live_trip_finished event.
     */
    private var distance = 0.0
    private var duration = 0.0
    /**
     * Receiver of the screen that follows the trip. Each send uses code 0 with a bundle holding at
     * least "currentStepIndex". While it is null nothing is told and silentMode is set.
     */
    private var callbackReceiver: ResultReceiver? = null
    private var startBikeStation: CityBikesStation? = null
    private var endBikeStation: CityBikesStation? = null
    /**
     * Location recorded when Firestore last accepted a waypoint. A new waypoint is only uploaded
     * once the user is more than 5 m away from it.
     */
    private var lastLocation: LatLng? = null
    private lateinit var mNotificationManager: NotificationManager
    private lateinit var configCiudad: ConfigCiudad
    private lateinit var defaultPrefs: SharedPreferences
    private var stepSearchReceiver: BroadcastReceiver? = null
    /**
     * Main-looper handler used to show toasts. onDestroy removes all of its pending callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Locations of the waypoints that uploaded successfully, in order. They are turned into the
     * "user_waypoint" string when the live trip finishes.
     */
    private val visitedLocations = ArrayList<LatLng>()
    /**
     * Starts 16 s in the past so that the first location result already passes the heartbeat
     * throttle when the interval is shorter than that. For example, with a 10000 ms interval the
     * elapsed time is about 16000 ms, which is more than 10000, so a heartbeat goes out at once.
     */
    private var lastUpdateTime = Date(System.currentTimeMillis()).time - 16000
    /**
     * Filled from mainStops in onStartCommand. Being within 50 m of one of these stops switches
     * the notification to that stop's wait step.
     */
    private val boardingStops = ArrayList<Stop>()
    private val alightingStops = ArrayList<Stop>()
    /**
     * Stops in the order received, followed by the main stops. Unlike stops it is never sorted, so
     * onDestroy can use the nearby stop's position here as a measure of trip progress.
     */
    private var tripOrderStops = ArrayList<Stop>()
    /**
     * Set when the service object is created. buildAnalyticsBundle reports the time since then as
     * trip_duration_ms.
     */
    private val tripStartMillis = Date().time
    /**
     * Battery percentage taken from the last waypoint that uploaded successfully. It is reported
     * when the live trip finishes.
     */
    private var batteryLevel = 0f
    /**
     * Builder of the notification being created. applyNotificationSound, silenceNotification and
     * buildRemoteViews change this instance, so they only affect the right notification while
     * createNotification is building it.
     */
    private var notificationBuilder: NotificationCompat.Builder? = null
    /**
     * Sum of the heartbeat intervals since the active leg last changed. It is reset to 0 on a leg
     * change and, in silent mode, compared with the stationary threshold.
     */
    private var stationaryMillis = 0L
    private var startedFrom: String? = null
    /**
     * Waypoint map last built for Firestore. The activity-recognition callback adds
     * "user_activity" to it and uploads it again.
     */
    private var heartbeatData: MutableMap<String, Any?>? = null
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    private var commonResult: CommonResult? = null
    private lateinit var locationCallback: LocationCallback
    private val binder: IBinder = ServiceBinder()
    private lateinit var locationRequest: LocationRequest
    /**
     * Decides which buttons and texts the service notification gets. Receivers and the sharing
     * methods change it before rebuilding. createNotification sets ENABLED_CONNECTION itself when
     * it finds the device offline.
     */
    private var notificationState = NotificationState.STOP_SHARING
    private var backgroundTrackingState = BackgroundTrackingState.DISABLE_BACKGROUND_TRACKING
    /**
     * SATISFACTION_NOTIFICATION lasts for one createNotification call only. That call resets it to
     * SERVICE_NOTIFICATION after building the survey.
     */
    private var notificationKind = NotificationKind.SERVICE_NOTIFICATION
    /**
     * When false, the next notification uses the quiet channel with no sound. Manual step moves,
     * quiet refreshes and description updates clear it. The automatic step-switch paths set it
     * back to true.
     */
    private var alertSound = true
    /**
     * Legs used to follow progress. Each leg's status is set to "current" or "done" as the user
     * moves forward. It is assigned only when transportType is 0, which is the only case that
     * reads it.
     */
    private lateinit var secondaryLegs: ArrayList<Leg>
    /**
     * Distance in meters from the destination within which the geofence broadcast is fired.
     */
    private val geofenceRadius = 700
    /**
     * Negation of the "key-preference-geofence-activo" preference. It is re-read on every location
     * result.
     */
    private var geofenceInactive = false
    /**
     * Set when the user moves forward onto a leg that isn't walking. It is cleared once the
     * trip-check notification has been shown.
     */
    private var tripCheckPending = false
    /**
     * Set in onCreate. onDestroy uses the time elapsed since then to decide whether to ask for the
     * survey.
     */
    private var startedAtMillis = 0L
    /**
     * Read from "extra-show_background_tracking_button". When true, the service notification can
     * show the background-tracking action, and the sharing states skip their custom layout.
     */
    private var showBackgroundToggle = false
    /**
     * Set by a manual step move so that the next automatic step update stays silent once. That
     * update then clears it.
     */
    private var stepAdvanced = false
    /**
     * True while no ResultReceiver is attached. In this mode some notification states are silenced
     * and tracking stops after the stationary threshold.
     */
    private var silentMode = false

    /**
     * Search-result start time at which the wait card was last refreshed. It starts at -1, meaning
     * never refreshed.
     */
    private var waitStartTime: Long = -1L

    private var liveTripReceiver: BroadcastReceiver? = null
    private var providersReceiver: BroadcastReceiver? = null
    private var stoppedReceiver: BroadcastReceiver? = null
    private var networkReceiver: BroadcastReceiver? = null

    /**
     * Used by finishLiveTrip and by clients holding the binder. It throws if called before
     * onStartCommand has assigned the search result.
     */
    fun requireSearchResult(): SearchResult = searchResult

    /**
     * Turns an activity-recognition type code into its name. A code without a case comes back as
     * the number, so 6 gives "6".
     */
    private fun describeActivity(type: Int): String = when (type) {
        0 -> "IN_VEHICLE"
        1 -> "ON_BICYCLE"
        2 -> "ON_FOOT"
        3 -> "STILL"
        4 -> "UNKNOWN"
        5 -> "TILTING"
        7 -> "WALKING"
        8 -> "RUNNING"
        16 -> "IN_ROAD_VEHICLE"
        17 -> "IN_RAIL_VEHICLE"
        18 -> "IN_TWO_WHEELER_VEHICLE"
        19 -> "IN_FOUR_WHEELER_VEHICLE"
        else -> type.toString()
    }

    /**
     * Builds the location callback, posts a placeholder step, creates the notification channels
     * and registers the broadcast receivers. onStartCommand relies on all of this, including
     * defaultPrefs, fusedLocationProviderClient and locationRequest, which are set near the end.
     */
    override fun onCreate() {
        super.onCreate()

        // Minimum time between heartbeats, in milliseconds. It is read once, when the service is
        // created.
        val locationUpdateMillis = FirebaseRemoteConfig.getInstance()
            .getLong("location_sharing_update_interval_ms")
        // Distance in meters from the destination within which being on the last leg ends the
        // service.
        val finishRadius = FirebaseRemoteConfig.getInstance().getLong("trip_mode_finish_radius").toInt()

        locationCallback = object : LocationCallback() {
            // Empty coroutine used only as a gate. The wait-card refresh below runs when no job
            // exists yet or when the previous one has completed.
            private var locationJob: Deferred<Unit>? = null

            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)

                // Re-read on every result because the geofence branch below and other code write
                // this preference.
                geofenceInactive = !defaultPrefs.getBoolean("key-preference-geofence-activo", true)

                val now = Date(System.currentTimeMillis())
                val elapsedTime = now.time - lastUpdateTime

                // Null when the result has no last location. In that case the distance and leg
                // helpers below receive null.
                val newLocation =
                    locationResult.lastLocation?.let { LatLng(it.latitude, it.longitude) }

                // Falls back to the first leg so that the threshold and index lookups below always
                // have a leg to work with.
                if (AppUtils2.currentLeg == null) {
                    AppUtils2.currentLeg = searchResult.legs[0]
                }

                var bundle = Bundle()

                // Leg and step tracking runs only for transit results, where transportType is 0.
                if (transportType == 0) {
                    // The leg that AppUtils2 returns for the new location among secondaryLegs,
                    // searched with the ALL scope.
                    val activeLeg = AppUtils2.findCurrentLeg(
                        secondaryLegs,
                        newLocation,
                        LocationScope.ALL
                    )

                    val leg = AppUtils2.currentLeg
                    // Worked example: a leg that isn't walking with a duration of 600 s gives 2 *
                    // 600 * 1000 = 1 200 000 ms. A walking leg always uses one hour.
                    val stationaryThreshold =
                        if (leg.mode != "WALK") (2 * (leg.duration * 1000)).toInt()
                        else 3_600_000

                    // Without an attached screen, tracking stops once the leg lasts twice its expected time
                    if (silentMode && stationaryMillis >= stationaryThreshold) {
                        stopSelf()
                    }

                    // A leg change restarts the stationary time. Only a forward move (a higher
                    // index in secondaryLegs) rewrites statuses, so a backward jump changes the
                    // current leg but leaves every status as it was.
                    if (activeLeg != AppUtils2.currentLeg) {
                        stationaryMillis = 0L

                        if (secondaryLegs.indexOf(activeLeg) > secondaryLegs.indexOf(AppUtils2.currentLeg)) {
                            secondaryLegs[secondaryLegs.indexOf(activeLeg)].status = "current"
                            val activeIndex = secondaryLegs.indexOf(activeLeg)
                            // Every leg before the new one is marked done. For example, moving to
                            // index 2 marks 0 and 1 as done and 2 as current.
                            for (i in 0 until activeIndex) {
                                secondaryLegs[i].status = "done"
                            }
                            // Moving onto a ride arms the trip check further below, which fires
                            // once the user is more than 500 m from the leg's start.
                            if (activeLeg.mode != "WALK") {
                                tripCheckPending = true
                            }
                        }
                    }

                    AppUtils2.currentLeg = activeLeg

                    locationResult.lastLocation?.let {
                        // Location speed is in meters per second, so more than 10 means faster
                        // than 36 km/h. The user is then marked as in a vehicle from now on, and
                        // the search result is sent through Context.sendBroadcast rather than the
                        // local manager.
                        if (it.speed > 10f) {
                            AppUtils2.setUserInVehicle(true)
                            AppUtils2.setInVehicleSince(System.currentTimeMillis())
                            val intent = Intent("user-is-in-vehicle").apply {
                                putExtra("common_result", searchResult as Parcelable?)
                            }
                            sendBroadcast(intent)
                        }
                    }

                    // While still on a first walking leg, or not yet in a vehicle, the wait card
                    // may need new times. In the other case only the search result and the current
                    // step index are sent.
                    if (secondaryLegs.indexOf(AppUtils2.currentLeg) == 0 && AppUtils2.currentLeg.mode == "WALK" || !AppUtils2.isUserInVehicle()) {
                        val job = locationJob
                        if (job != null) {
                            if (job.isCompleted) {
                                locationJob = GlobalScope.async(Dispatchers.Main) { }

                                // A changed search start time means the wait-step descriptions are
                                // out of date. They are rebuilt, and the receiver is told to
                                // redraw the wait card.
                                val sameStartTime = AppUtils.isSameTime(
                                    Calendar.getInstance().apply { timeInMillis = waitStartTime },
                                    Calendar.getInstance().apply { timeInMillis = searchResult.startTime }
                                )

                                if (!sameStartTime) {
                                    updateStepDescriptions()
                                }

                                bundle = bundleOf(
                                    "newSearchResult" to searchResult,
                                    "updateWaitStepCard" to !sameStartTime,
                                    "currentStepIndex" to notificationSteps.indexOf(AppUtils2.currentStep)
                                )
                                callbackReceiver?.send(0, bundle)

                                // Stored so the refresh repeats only when the start time changes
                                // again.
                                waitStartTime = searchResult.startTime
                            }
                        } else {
                            // First pass through this branch: it creates the gate job and performs
                            // the same refresh as above.
                            locationJob = GlobalScope.async(Dispatchers.Main) { }

                            val sameStartTime = AppUtils.isSameTime(
                                Calendar.getInstance().apply { timeInMillis = waitStartTime },
                                Calendar.getInstance().apply { timeInMillis = searchResult.startTime }
                            )

                            if (!sameStartTime) {
                                updateStepDescriptions()
                            }

                            bundle = bundleOf(
                                "newSearchResult" to searchResult,
                                "updateWaitStepCard" to !sameStartTime,
                                "currentStepIndex" to notificationSteps.indexOf(AppUtils2.currentStep)
                            )
                            callbackReceiver?.send(0, bundle)

                            waitStartTime = searchResult.startTime
                        }
                    } else {
                        bundle = bundleOf(
                            "newSearchResult" to searchResult,
                            "currentStepIndex" to notificationSteps.indexOf(AppUtils2.currentStep)
                        )
                        callbackReceiver?.send(0, bundle)
                    }

                    // The check needs both the pending flag and a distance of more than 500 m from
                    // where the current leg starts. When checkHourAndTrip returns false, the flag
                    // stays set and the check runs again on later results.
                    if (tripCheckPending && AppUtils2.distanceInMeters(
                            newLocation,
                            LatLng(AppUtils2.currentLeg.from.lat, AppUtils2.currentLeg.from.lon)
                        ) > 500
                    ) {
                        val isTripHour = AppUtils2.checkHourAndTrip(
                            AppUtils2.currentLeg,
                            applicationContext
                        )

                        if (isTripHour) {
                            AppUtils2.showTripCheckNotification(
                                applicationContext,
                                AppUtils2.currentLeg,
                                searchResult,
                                startedFrom
                            )
                            tripCheckPending = false
                        }
                    }
                }

                // Shared user location. buildRealtimeMap and uploadWaypoints read it later.
                UalabeeUser.getInstance().location = locationResult.lastLocation

                // Heartbeat throttle: the block below runs only once more than
                // locationUpdateMillis has passed since the last heartbeat.
                if (elapsedTime > locationUpdateMillis) {
                    // heartbeatContent collects the fields. It is nested under "trip_heartbeat" in
                    // heartbeatInput only once the detected activity is known.
                    val heartbeatInput = JSONObject()
                    val heartbeatContent = JSONObject()

                    try {
                        heartbeatContent.put("city_id", configCiudad.cityId)
                        locationResult.lastLocation?.let { heartbeatContent.put("lng", it.longitude) }
                        locationResult.lastLocation?.let { heartbeatContent.put("lat", it.latitude) }
                        // Both stop fields start as null and are replaced when a nearby stop is
                        // known.
                        heartbeatContent.put("closest_stop_code", null)
                        heartbeatContent.put("closest_stop_id", null)

                        // Search id made of the user id, an underscore and the last search
                        // timestamp. buildAnalyticsBundle and the survey intent build the same
                        // format.
                        val searchUuid = "${UalabeeUser.getInstance().userId}_${
                            UalabeeUser.getInstance().lastSearchTimestamp
                        }"
                        heartbeatContent.put("search_uuid", searchUuid)

                        if (transportType == 0) {
                            val activeLeg = AppUtils2.currentLeg
                            // A ride reports its trip, shape, route and transport-type ids. On a
                            // walking leg, notification 2001 is cancelled and the ride fields are
                            // sent as null.
                            if (activeLeg != null && activeLeg.mode != "WALK") {
                                heartbeatContent.put("trip_id", activeLeg.tripId)
                                heartbeatContent.put("shape_id", activeLeg.shapeId)
                                heartbeatContent.put("route_id", activeLeg.routeId)
                                heartbeatContent.put("time_arrival_stop", activeLeg.from.arrival)
                                heartbeatContent.put("transport_type_id", activeLeg.transportTypeId)
                            } else {
                                mNotificationManager.cancel(2001)
                                heartbeatContent.put("trip_id", null)
                                heartbeatContent.put("shape_id", null)
                                heartbeatContent.put("shape_id", null)
                                heartbeatContent.put("route_id", null)
                            }

                            AppUtils2.nearbyStop?.let {
                                heartbeatContent.put("closest_stop_code", it.stopId)
                                heartbeatContent.put("closest_stop_id", AppUtils2.nearbyStop.stopId)
                            }
                        } else {
                            heartbeatContent.put("trip_id", null)
                            heartbeatContent.put("shape_id", null)
                            heartbeatContent.put("route_id", null)
                            heartbeatContent.put("transport_type_id", searchResult.legs[0].transportTypeId)
                        }

                        locationResult.lastLocation?.let { heartbeatContent.put("speed", it.speed.toDouble()) }
                        locationResult.lastLocation?.let { heartbeatContent.put("timestamp", it.time) }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // A waypoint is uploaded only while sharing, and only for the first upload or
                    // after the user has moved more than 5 m from the last accepted waypoint.
                    if (AppUtils2.isSharingLiveTrip && (lastLocation == null || AppUtils2.distanceInMeters(lastLocation, newLocation) > 5)) {
                        heartbeatData = buildRealtimeMap()
                        uploadWaypoints(heartbeatData!!)
                    }

                    // Activity recognition runs asynchronously, and the heartbeat and the second
                    // waypoint upload wait for its result. On failure the activity stays null and
                    // is logged to Crashlytics, but the heartbeat is still sent.
                    Awareness.getSnapshotClient(applicationContext).detectedActivity
                        .addOnCompleteListener { task ->
                            var detectedActivity: String? = null

                            if (task.isSuccessful) {
                                if (task.result != null) {
                                    val recognitionResult = task.result!!.activityRecognitionResult
                                    val activity = describeActivity(recognitionResult.mostProbableActivity.type)
                                    detectedActivity = activity
                                    UalabeeUser.getInstance().currentActivity = activity.toString()
                                }
                            } else {
                                Log.e("TripCompanionService", task.exception.toString(), task.exception)
                                FirebaseCrashlytics.getInstance()
                                    .log("E/" + javaClass.name + "TripCompanionService.onLocationResult:Line: " + AppUtils2.getLineNumber())
                                FirebaseCrashlytics.getInstance().recordException(task.exception!!)
                            }

                            // While sharing, the latest waypoint map is tagged with the activity
                            // and uploaded. A fresh map is built first if none exists yet.
                            if (AppUtils2.isSharingLiveTrip) {
                                if (heartbeatData == null) heartbeatData = buildRealtimeMap()
                                heartbeatData!!["user_activity"] = detectedActivity
                                uploadWaypoints(heartbeatData!!)
                            }

                            try {
                                heartbeatContent.put("detected_activity", detectedActivity)
                                heartbeatInput.put("trip_heartbeat", heartbeatContent)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                            launchHeartbeat(heartbeatInput)
                        }

                    // Set when the activity request starts, not when it completes, so the next
                    // throttle window counts from here. The same elapsed time is added to
                    // stationaryMillis.
                    lastUpdateTime = now.time
                    stationaryMillis += elapsedTime
                }

                // While the preference is off and the user is within 700 m of the destination, the
                // geofence receiver is fired. The preference is then turned on, so later results
                // don't fire it again.
                if (geofenceInactive && AppUtils2.distanceInMeters(newLocation, endLocation) <= geofenceRadius) {
                    val intent = Intent(this@TripCompanionService, GeofenceReceiver::class.java).apply {
                        action = "miatobus-geofence-trigger-action"
                    }
                    sendBroadcast(intent)
                    defaultPrefs.edit().putBoolean("key-preference-geofence-activo", true).apply()
                }

                // Being on the last secondary leg and within finishRadius of the destination ends
                // the service.
                val legGeofenceReached = transportType == 0 &&
                            secondaryLegs.indexOf(AppUtils2.currentLeg) == secondaryLegs.size - 1 &&
                            AppUtils2.distanceInMeters(newLocation, endLocation) <= finishRadius
                if (legGeofenceReached) {
                    stopSelf()
                }

                // A plain return inside this inline block leaves onLocationResult entirely and
                // skips all the step logic below it. return@stepCheck leaves only the block.
                run stepCheck@{
                    val step = AppUtils2.currentStep
                    // The current step already shows the current leg.
                    if (step is LegNotifStep && step.leg == AppUtils2.currentLeg) {
                        if (transportType != 0) {
                            return
                        }

                        // Distance to the closest stop, or -1 when there are no stops.
                        val meters = if (stops.size > 0) {
                            AppUtils2.nearbyStop = AppUtils2.findClosestStop(
                                stops,
                                locationResult.lastLocation?.let { LatLng(it.latitude, it.longitude) })
                            AppUtils2.distanceInMeters(AppUtils2.nearbyStop.latLng, newLocation)
                        } else {
                            -1.0
                        }

                        // On a ride that isn't within 50 m of a boarding stop, the notification is
                        // refreshed quietly with the next-stops text, the index is sent and the
                        // callback ends.
                        if (AppUtils2.currentLeg.mode != "WALK" && (!boardingStops.contains(AppUtils2.nearbyStop) || meters >= 50)) {
                            alertSound = false
                            mNotificationManager.notify(
                                2000,
                                createNotification(
                                    AppUtils2.currentStep.title,
                                    buildTripDescription(),
                                    AppUtils2.currentStep.stepHeaderBitmap, AppUtils2.currentStep.stepBitmap
                                )
                            )
                            bundle.putInt(
                                "currentStepIndex",
                                notificationSteps.indexOf(AppUtils2.currentStep)
                            )
                            callbackReceiver?.send(
                                0,
                                bundle
                            )

                            return
                        }
                        // The remaining cases are walking legs. Farther than 50 m from a boarding
                        // stop, or away from any boarding stop, the step stays as it is.
                        if (boardingStops.contains(AppUtils2.nearbyStop) && meters > 50) {
                            return
                        }
                        val current = AppUtils2.currentStep
                        if (current is LegNotifStep && current.leg == AppUtils2.currentLeg &&
                            (!boardingStops.contains(AppUtils2.nearbyStop) || meters >= 50)
                        ) {
                            return
                        }
                        // Only a walking leg within 50 m of a boarding stop gets here, and it goes
                        // on to the boarding check below.
                        return@stepCheck
                    }

                    // A different step is showing. If it is the wait step of the closest stop and
                    // the user is within 50 m of it, nothing changes.
                    if (transportType == 0 && stops.size > 0) {
                        AppUtils2.nearbyStop = AppUtils2.findClosestStop(
                            stops,
                            locationResult.lastLocation?.let { LatLng(it.latitude, it.longitude) })
                        val meters = AppUtils2.distanceInMeters(AppUtils2.nearbyStop.latLng, newLocation)

                        val current = AppUtils2.currentStep
                        if (current is WaitNotifStep && current.stop == AppUtils2.nearbyStop && meters < 50) {
                            return
                        }
                    }
                }

                // Within 50 m of a boarding stop, the notification switches to that stop's wait
                // step. It plays a sound unless a manual step move just happened.
                if (transportType == 0) {
                    AppUtils2.nearbyStop = AppUtils2.findClosestStop(
                        stops,
                        locationResult.lastLocation?.let { LatLng(it.latitude, it.longitude) })
                    val meters = AppUtils2.distanceInMeters(AppUtils2.nearbyStop.latLng, newLocation)

                    if (boardingStops.contains(AppUtils2.nearbyStop) && meters < 50) {
                        val current = AppUtils2.currentStep
                        if (current is WaitNotifStep && current.stop == AppUtils2.nearbyStop) {
                            return
                        }

                        // A manual step move is honoured once: this update stays silent, and the
                        // flag is cleared for the updates after it.
                        if (!stepAdvanced) {
                            alertSound = true
                        } else {
                            stepAdvanced = false
                        }

                        // findStepFor falls back to the first step when no wait step matches this
                        // stop.
                        val notifStep = findStepFor(AppUtils2.nearbyStop)
                        if (notifStep != null) {
                            AppUtils2.currentStep = notifStep
                            broadcastCurrentStep()
                        }

                        mNotificationManager.notify(
                            2000,
                            createNotification(
                                AppUtils2.currentStep.title,
                                AppUtils2.currentStep.desc,
                                AppUtils2.currentStep.stepHeaderBitmap, AppUtils2.currentStep.stepBitmap
                            )
                        )

                        bundle.putInt(
                            "currentStepIndex",
                            notificationSteps.indexOf(AppUtils2.currentStep)
                        )
                        callbackReceiver?.send(
                            0,
                            bundle
                        )

                        return
                    }
                }

                // Same once-only silence rule, here for the leg-based update below.
                if (!stepAdvanced) {
                    alertSound = true
                } else {
                    stepAdvanced = false
                }

                run updateStep@{
                    // On a walking leg the step changes only when the current step belongs to a
                    // different leg. A wait step, or the step of the matching leg, is kept.
                    if (AppUtils2.currentLeg.mode == "WALK") {
                        val current = AppUtils2.currentStep
                        if (current !is LegNotifStep || current.leg == AppUtils2.currentLeg) {
                            return@updateStep
                        }
                    }

                    // In the other cases the step for the current leg (or the first step) is
                    // shown. Legs with details get the next-stops text instead of the step's own
                    // description.
                    val notifStep = findStepFor(AppUtils2.currentLeg)
                    if (notifStep != null) {
                        AppUtils2.currentStep = notifStep
                        broadcastCurrentStep()
                    }

                    mNotificationManager.notify(
                        2000, if (AppUtils2.currentLeg.details != null) createNotification(
                            AppUtils2.currentStep.title,
                            buildTripDescription(), AppUtils2.currentStep.stepHeaderBitmap,
                            AppUtils2.currentStep.stepBitmap
                        ) else createNotification(
                            AppUtils2.currentStep.title,
                            AppUtils2.currentStep.desc, AppUtils2.currentStep.stepHeaderBitmap, AppUtils2.currentStep.stepBitmap
                        )
                    )
                }

                // Every path that reaches this point reports the step index, together with any
                // search-result fields set above.
                bundle.putInt("currentStepIndex", notificationSteps.indexOf(AppUtils2.currentStep))
                callbackReceiver?.send(0, bundle)
            }
        }

        startedAtMillis = System.currentTimeMillis()

        // Placeholder step, shown until onStartCommand replaces it with the first notification
        // step.
        AppUtils2.currentStep = LegNotifStep(
            getString(R.string.your_trip_mode_is_active),
            getString(R.string.app_name),
            AppUtils2.drawableToBitmap(applicationContext, R.drawable.ic_open_notification),
            AppUtils2.createStepBitmap(StepType.INIT_WALK, null, applicationContext),
            null
        )

        broadcastCurrentStep()

        mNotificationManager = getSystemService("notification") as NotificationManager

        val notificationGroupInCrushReport = getString(R.string.crash_report_notification)
        val notificationGroupInCrushReportDescription =
            getString(R.string.crash_report_notification_description)
        // Two channels in one group: a quiet one with IMPORTANCE_LOW and a sounding one with
        // IMPORTANCE_DEFAULT. applyNotificationSound and silenceNotification move a notification
        // between them. Channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannelGroup(
                NotificationChannelGroup(
                    notificationGroupInCrushReport,
                    notificationGroupInCrushReportDescription
                )
            )
            AppUtils2.createNotificationChannel(
                getString(R.string.normal_trip_mode_notif_channel_id),
                getString(R.string.normal_trip_mode_notif_channel_name),
                NotificationManager.IMPORTANCE_LOW,
                true,
                false,
                applicationContext,
                mNotificationManager,
                notificationGroupInCrushReport
            )
            AppUtils2.createNotificationChannel(
                getString(R.string.trip_mode_notif_channel_id),
                getString(R.string.trip_mode_notif_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT,
                false,
                true,
                applicationContext,
                mNotificationManager,
                notificationGroupInCrushReport
            )
        }

        // The starting state follows whether a live share is already running.
        notificationState =
            if (AppUtils2.isSharingLiveTrip) {
                NotificationState.STOP_SHARING
            } else {
                NotificationState.START_SHARING
            }

        // Fired by the notification's stop action and close icon. It leaves the foreground state
        // and stops the service, which leads to onDestroy.
        stoppedReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                stopForeground(true)
                stopSelf()
            }
        }

        ContextCompat.registerReceiver(
            this,
            stoppedReceiver,
            IntentFilter("live_trip-service-stopped"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        // "start" begins the live share and "stop" ends it. Any other value is ignored.
        liveTripReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.getStringExtra("request")) {
                    "start" -> this@TripCompanionService.startSharing()
                    "stop" -> this@TripCompanionService.finishLiveTrip()
                }
            }
        }

        ContextCompat.registerReceiver(
            this,
            liveTripReceiver,
            IntentFilter("live-trip"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        // Held in the companion object, so it is shared by every instance of the class. onDestroy
        // unregisters it.
        bgTrackingReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Flips the local state and writes the intent's flag to the first two routines, so
                // at least two routines must exist. The notification is then rebuilt so that the
                // action label follows the new state.
                if (intent.getStringExtra("type") == "routines_notif_action_click_bg_tracking") {
                    backgroundTrackingState =
                        if (backgroundTrackingState == BackgroundTrackingState.ENABLE_BACKGROUND_TRACKING) {
                            BackgroundTrackingState.DISABLE_BACKGROUND_TRACKING
                        } else {
                            BackgroundTrackingState.ENABLE_BACKGROUND_TRACKING
                        }
                    val isEnabled = intent.getBooleanExtra("enable_background_tracking", false)

                    UalabeeUser.getInstance().routines[0].startTripMode = isEnabled
                    UalabeeUser.getInstance().routines[1].startTripMode = isEnabled

                    val hasReadFineLocation = PreferenceManager.getDefaultSharedPreferences(context)
                        .getBoolean(context.getString(R.string.shared_prefs_read_fine_location_key), false)

                    val homeRoutine = UalabeeUser.getInstance().routines[0]
                    val workRoutine = UalabeeUser.getInstance().routines[1]

                    RoutinesSetupViewModel.saveRoutinesWithChecks(
                        hasReadFineLocation,
                        homeRoutine,
                        workRoutine,
                        false,
                        context,
                        false
                    )

                    notifyBackgroundToggle(
                        context,
                        configCiudad,
                        isEnabled,
                        "routineNotification"
                    )

                    mNotificationManager.notify(
                        2000,
                        createNotification(
                            AppUtils2.currentStep.title,
                            AppUtils2.currentStep.desc,
                            AppUtils2.currentStep.stepHeaderBitmap, AppUtils2.currentStep.stepBitmap
                        )
                    )
                }
            }
        }

        val bgTrackingFilter = IntentFilter("action-bg-tracking")
        ContextCompat.registerReceiver(
            this,
            bgTrackingReceiver,
            bgTrackingFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        // If either the GPS or the network provider is on, the sharing state is restored and the
        // step is redrawn. With both off, the notification asks the user to enable location.
        providersReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if ("android.location.PROVIDERS_CHANGED" == intent.action) {
                    val locationManager =
                        context.getSystemService("location") as LocationManager
                    val isGpsProviderEnabled =
                        locationManager.isProviderEnabled("gps")
                    val isNetworkProviderEnabled =
                        locationManager.isProviderEnabled("network")
                    if (isGpsProviderEnabled || isNetworkProviderEnabled) {
                        notificationState =
                            if (AppUtils2.isSharingLiveTrip) {
                                NotificationState.STOP_SHARING
                            } else {
                                NotificationState.START_SHARING
                            }
                        val stepLeg = (AppUtils2.currentStep as? LegNotifStep)?.leg
                        if (stepLeg != null && stepLeg.mode != "WALK") {
                            mNotificationManager.notify(
                                2000,
                                createNotification(
                                    AppUtils2.currentStep.title,
                                    buildTripDescription(),
                                    AppUtils2.currentStep.stepHeaderBitmap, AppUtils2.currentStep.stepBitmap
                                )
                            )
                        } else {
                            mNotificationManager.notify(
                                2000,
                                createNotification(
                                    AppUtils2.currentStep.title,
                                    AppUtils2.currentStep.desc,
                                    AppUtils2.currentStep.stepHeaderBitmap, AppUtils2.currentStep.stepBitmap
                                )
                            )
                        }
                        this@TripCompanionService.updateCurrentNotification()
                    } else {
                        notificationState = NotificationState.ENABLED_GPS
                        mNotificationManager.notify(
                            2000,
                            createNotification(
                                getString(R.string.location_disabled),
                                getString(R.string.enable_location),
                                null,
                                null
                            )
                        )
                    }
                }
            }
        }

        val providerChangeFilter =
            IntentFilter("android.location.PROVIDERS_CHANGED").apply {
                addAction("android.intent.action.PROVIDER_CHANGED")
            }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(providersReceiver, providerChangeFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(providersReceiver, providerChangeFilter)
        }

        // Connectivity broadcasts: online restores the sharing state and redraws. Offline switches
        // to ENABLED_CONNECTION with the connection message.
        networkReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (isNetworkConnected()) {
                    notificationState =
                        if (AppUtils2.isSharingLiveTrip) {
                            NotificationState.STOP_SHARING
                        } else {
                            NotificationState.START_SHARING
                        }
                    this@TripCompanionService.updateCurrentNotification()
                } else {
                    notificationState = NotificationState.ENABLED_CONNECTION
                    mNotificationManager.notify(
                        2000,
                        createNotification(
                            getString(R.string.disabled_connection),
                            getString(R.string.enabled_connection),
                            null,
                            null
                        )
                    )
                }
            }
        }
        registerReceiver(
            networkReceiver,
            IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
        )

        // Handles the previous and next arrows of the custom layout. The "search_next_step" extra
        // sets the direction, and a missing extra counts as previous. At either end of the list
        // the step stays the same.
        stepSearchReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val next = intent.getBooleanExtra("search_next_step", false)
                val notifStep = findAdjacentStep(next)
                if (notifStep != null) {
                    AppUtils2.currentStep = notifStep
                }
                mNotificationManager.notify(
                    2000,
                    createNotification(
                        AppUtils2.currentStep.title, AppUtils2.currentStep.desc,
                        AppUtils2.currentStep.stepHeaderBitmap, AppUtils2.currentStep.stepBitmap
                    )
                )
            }
        }

        val stepFilter = IntentFilter("trip-companion-search-step")
        ContextCompat.registerReceiver(
            this,
            stepSearchReceiver,
            stepFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        // Update intervals come from remote config. The updates themselves are requested in
        // onStartCommand once permissions have been checked.
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)
        locationRequest = LocationRequest().apply {
            interval = FirebaseRemoteConfig.getInstance()
                .getLong("service_location_request_interval_ms")
            fastestInterval = FirebaseRemoteConfig.getInstance()
                .getLong("service_location_request_fastest_interval_ms")
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }

        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        geofenceInactive = !defaultPrefs.getBoolean("key-preference-geofence-activo", true)

        // Handler() binds to the calling thread's looper, which is the main thread in onCreate.
        // The receiver is published through AppUtils2 so a screen can pass its ResultReceiver to
        // onResultReceived.
        val tripModeHandler = Handler()
        val tripModeReceiver = TripModeReceiver(tripModeHandler)
        AppUtils2.tripModeReceiver = tripModeReceiver
        tripModeReceiver.setListener(this)
    }

    override fun onDestroy() {
        // Time since onCreate, later compared with the five-minute survey threshold.
        val trustMillis = System.currentTimeMillis() - startedAtMillis

        // The remaining receiver, stepSearchReceiver, is unregistered further down.
        unregisterReceiver(networkReceiver)
        unregisterReceiver(liveTripReceiver)
        unregisterReceiver(stoppedReceiver)
        unregisterReceiver(providersReceiver)
        unregisterReceiver(bgTrackingReceiver)

        handler.removeCallbacksAndMessages(null)

        // Ending the share stamps the finish time on the share document and logs
        // live_trip_finished. It must run before the search result and share id are cleared below.
        if (AppUtils2.isSharingLiveTrip) {
            finishLiveTrip()
        }

        // Stops location delivery before the notifications are removed, so no later result reposts
        // them.
        fusedLocationProviderClient.removeLocationUpdates(locationCallback)
        mNotificationManager.cancel(2000)
        mNotificationManager.cancel(2001)

        if (stops.size != 0 && this::configCiudad.isInitialized && this::searchResult.isInitialized) {
            // For example, with ten stops in tripOrderStops and the nearby stop at position 6, 6 /
            // 10 = 0.6 passes the halfway test. A nearby stop that isn't in the list gives -1 and
            // never passes.
            val boardingIndex = tripOrderStops.indexOf(AppUtils2.nearbyStop).toFloat()
            val stopsQuantity = tripOrderStops.size

            // Asks for a survey when more than half of the stops were passed after five minutes
            if (boardingIndex / stopsQuantity > 0.5 && trustMillis > 5 * 60 * 1000) {
                // Switching the kind makes createNotification build the survey variant with a
                // dismiss intent. It is posted under id 2002, so the cancels above don't remove
                // it.
                notificationKind = NotificationKind.SATISFACTION_NOTIFICATION
                val surveyTitle = getString(R.string.trip_end_notification)
                val surveyText =
                    getString(R.string.trip_end_notification_title)
                mNotificationManager.notify(
                    2002,
                    createNotification(surveyTitle, surveyText, null, null)
                )

                // Same analytics bundle, but with started_from renamed to trip_mode_started_from.
                val eventBundle = buildAnalyticsBundle()
                eventBundle.remove("started_from")
                eventBundle.putString("trip_mode_started_from", startedFrom)

                AppUtils2.logEvent(
                    applicationContext, "trip_quality_survey_ask",
                    eventBundle
                )
            }
        }

        // trip_mode_stop is logged only if trip mode was still marked active. The flag is then
        // cleared.
        if (AppUtils2.isTripModeActive) {
            AppUtils2.logEvent(this, "trip_mode_stop", buildAnalyticsBundle())
        }

        AppUtils2.isTripModeActive = false

        // Tells screens in this process, through a local broadcast, to leave the trip-mode layout.
        Intent("trip-companion-service").apply {
            putExtra("request", "return_to_normal_ui")
            LocalBroadcastManager.getInstance(this@TripCompanionService)
                .sendBroadcast(this)
        }

        stepSearchReceiver?.let { unregisterReceiver(it) }

        // Turns the geofence preference back on, so the next trip's geofence branch starts out
        // inactive.
        defaultPrefs.edit()
            .putBoolean("key-preference-geofence-activo", true)
            .apply()

        AppUtils.cancelScheduledWork(applicationContext, "starting-in-vehicle")

        AppUtils2.setUserInVehicle(false)

        // Clears the shared trip state so other code no longer sees this trip as active.
        AppUtils2.activeSearchResult = null
        AppUtils2.tripModeData = null

        AnalyticsHelper.stopScreenTrace("SearchResultDetailsAct")
        super.onDestroy()
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get it.
     */
    private fun broadcastCurrentStep() {
        val updateNotificationIntent = Intent("new_trip_step").apply {
            putExtra("extra-current_trip_step", AppUtils2.currentStep)
        }
        LocalBroadcastManager.getInstance(applicationContext)
            .sendBroadcast(updateNotificationIntent)
    }

    /**
     * Returns the same ServiceBinder every time. Clients reach the service's public methods
     * through it.
     */
    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    /**
     * Reads every trip input from the intent and starts tracking. START_REDELIVER_INTENT makes the
     * system restart the service with this same intent after it is killed, so the intent has to
     * carry the whole trip.
     */
    override fun onStartCommand(
        intent: Intent,
        flags: Int,
        startId: Int
    ): Int {
        startedFrom = intent.getStringExtra("extra-started-from")
        transportType = intent.getIntExtra("result_type", 0)
        startLocation = intent.getParcelableExtra("start_location")
        startAddress = intent.getStringExtra("start_address")
        endLocation = intent.getParcelableExtra("end_location")
        endAddress = intent.getStringExtra("end_address")
        iconBitmapB = intent.getParcelableExtra("bitmap_icon_B")
        iconBitmapA = intent.getParcelableExtra("bitmap_icon_A")
        endLocation = intent.getParcelableExtra("end_location")
        endLocation = intent.getParcelableExtra("end_location")
        tripBundle = intent.getBundleExtra("trip_bundle")
        distance = intent.getDoubleExtra("distance", 1.2)
        duration = intent.getDoubleExtra("duration", 1.2)
        waypoints = intent.getStringExtra("waypoints")
        // A missing list becomes empty, so the closest-stop searches have nothing to search.
        stops = intent.getParcelableArrayListExtra("stops") ?: ArrayList()
        showBackgroundToggle = intent.getBooleanExtra(
            "extra-show_background_tracking_button",
            false
        )

        commonResult = intent.getParcelableExtra("common_result")
        mainStops = intent.getParcelableArrayListExtra("main_stops") ?: ArrayList()
        // Sorted by stopId before the main stops are appended, so only the leading part stays in
        // stopId order. The survey check in onDestroy compares positions in tripOrderStops, which
        // keeps the received order.
        tripOrderStops = ArrayList(stops)
        stops.sortWith { first, second -> compareValues(first.stopId, second.stopId) }

        // City config and search result are both required. When either is missing, stopSelf is
        // requested.
        if (intent.getParcelableExtra<Parcelable>("config_ciudad") != null) {
            val config = intent.getParcelableExtra<Parcelable>("config_ciudad")!!
            configCiudad = config as ConfigCiudad
        } else {
            stopSelf()
        }

        AppUtils2.cityId = configCiudad.cityId

        if (intent.getParcelableExtra<Parcelable>("search_result") != null) {
            val search = intent.getParcelableExtra<Parcelable>("search_result")!!
            searchResult = search as SearchResult
        } else {
            stopSelf()
        }

        // A missing receiver puts the service in silent mode until onResultReceived supplies one.
        if (intent.getParcelableExtra<Parcelable>("receiver") != null) {
            callbackReceiver =
                intent.getParcelableExtra<Parcelable>("receiver")!! as ResultReceiver
        } else {
            silentMode = true
        }

        AppUtils2.isTripModeActive = true

        if (transportType == 0) {
            // Appends all of the main stops after the sorted stops.
            stops.addAll(mainStops.subList(0, mainStops.size))
            tripOrderStops.addAll(mainStops)
            // Main stops alternate between boarding and alighting stops
            for (i in 0 until mainStops.size) {
                // For example, main stops [A, B, C, D] give boarding stops A and C and alighting
                // stops B and D.
                if (i % 2 == 0) {
                    boardingStops.add(mainStops[i])
                } else {
                    alightingStops.add(mainStops[i])
                }
            }

            // The first stop is the starting nearby stop. It is replaced asynchronously by the
            // stop closest to the last known location when location permission is granted.
            if (stops.size > 0) {
                AppUtils2.nearbyStop =
                    stops[0]
            }

            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                AppUtils2.getLastLocation(applicationContext)
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful && task.result != null) {
                            if (stops.size > 0) {
                                AppUtils2.nearbyStop =
                                    AppUtils2.findClosestStop(
                                        stops, LatLng(
                                            task.result.latitude,
                                            task.result.longitude
                                        )
                                    )
                            }
                        }
                    }
            }

            AppUtils2.activeSearchResult = searchResult
            // The search result is read as a CommonResult to get its secondary legs.
            secondaryLegs = (searchResult as CommonResult).secondaryLegs
        }

        // At least one step is required. An empty list makes the next line throw
        // IndexOutOfBoundsException.
        notificationSteps = intent.getParcelableArrayListExtra("notification_steps")
            ?: ArrayList()
        AppUtils2.currentStep = notificationSteps[0]

        // Step images are filled in on a background thread and appear in later notifications.
        startLoadingStepImages()

        startBikeStation =
            intent.getParcelableExtra("closest_bike_station_to_starting_point")
        endBikeStation =
            intent.getParcelableExtra("closest_bike_station_to_ending_point")

        // An existing share document id means a live share is already under way, so it is resumed.
        if (AppUtils2.liveTripDocId != null) {
            startSharing()
        }

        AppUtils2.initRemoteConfig()

        // Updates are delivered on the main looper, so the callback runs on the main thread, like
        // the receivers.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            fusedLocationProviderClient.requestLocationUpdates(
                locationRequest,
                locationCallback, Looper.getMainLooper()
            )
        }

        // Enters the foreground under id 2000 with a waiting message. Later notifies under the
        // same id replace it.
        startForegroundNotification()
        return START_REDELIVER_INTENT
    }

    /**
     * Attaches a new receiver and ends silent mode. It then sends the search result and the step
     * index at once, so the screen can draw without waiting for the next location result. Bundles
     * without "receiver" are ignored.
     */
    override fun onResultReceived(resultCode: Int, data: Bundle?) {
        if (data != null && data.containsKey("receiver")) {
            callbackReceiver = data.getParcelable<Parcelable>("receiver")!! as ResultReceiver
            silentMode = false

            val sameStartTime = AppUtils.isSameTime(
                Calendar.getInstance().apply { timeInMillis = waitStartTime },
                Calendar.getInstance().apply { timeInMillis = searchResult.startTime }
            )

            val resultBundle = bundleOf(
                "newSearchResult" to searchResult,
                "updateWaitStepCard" to !sameStartTime,
                "currentStepIndex" to notificationSteps.indexOf(AppUtils2.currentStep)
            )
            callbackReceiver?.send(0, resultBundle)
        }
    }

    /**
     * Adds a document to the waypoints subcollection of the current live-trip share. On success it
     * records the user's current location as lastLocation and in visitedLocations, and keeps the
     * battery level. The input must hold a Float under "battery_level", as buildRealtimeMap
     * provides. Failures are logged and recorded in Crashlytics, and the failure listener also
     * shows a toast.
     */
    private fun uploadWaypoints(input: Map<String, Any?>) {
        AppUtils2.getFirestore()
            .collection("global/users/live_trip_share/" + AppUtils2.liveTripDocId + "/waypoints/")
            .add(input)
            .addOnCompleteListener(object : OnCompleteListener<DocumentReference> {
                override fun onComplete(task: Task<DocumentReference>) {
                    if (!task.isSuccessful) {
                        Log.e(
                            "TripCompanionService",
                            task.exception.toString(), task.exception
                        )
                        FirebaseCrashlytics.getInstance()
                            .log("E/" + javaClass.name + "TripCompanionService.onComplete:Route: " + AppUtils2.getLineNumber())
                        FirebaseCrashlytics.getInstance().recordException(task.exception!!)
                        return
                    }
                    lastLocation = LatLng(
                        UalabeeUser.getInstance().location.latitude,
                        UalabeeUser.getInstance().location.longitude
                    )
                    batteryLevel = input["battery_level"] as Float
                    visitedLocations.add(lastLocation!!)
                }
            })
            .addOnFailureListener {
                postToast(getString(R.string.err_notification_failed_location_upload))
            }
    }

    fun startForegroundNotification() {
        println("LiveTripService.startForeground")
        startForeground(
            2000,
            createNotification(
                getString(R.string.getting_location),
                getString(R.string.enable_real_time_location),
                null,
                null
            )
        )
    }

    /**
     * Marks sharing as on and redraws, so the notification offers the finish action. It then tells
     * screens in this process through a local broadcast.
     */
    fun startSharing() {
        notificationState = NotificationState.STOP_SHARING
        AppUtils2.isSharingLiveTrip = true
        updateCurrentNotification()

        Intent("trip-companion-service").apply {
            putExtra("request", "start_sharing")
            LocalBroadcastManager.getInstance(this@TripCompanionService).sendBroadcast(this)
        }
    }

    /**
     * Marks sharing as off, merges a server timestamp into the share document and logs
     * live_trip_finished with the trip details. It then clears the share id and redraws. It has to
     * run while liveTripDocId is still set, because the document path is built from it.
     */
    fun finishLiveTrip() {
        notificationState = NotificationState.START_SHARING
        AppUtils2.isSharingLiveTrip = false
        val data: MutableMap<String, Any> =
            HashMap()
        data["trip_finished_at"] = FieldValue.serverTimestamp()

        AppUtils2.getFirestore()
            .document("global/users/live_trip_share/" + AppUtils2.liveTripDocId)
            .set(data, SetOptions.merge())

        val finishedParams = Bundle().apply {
            UalabeeUser.getInstance().location?.let {
                putDouble("lat", it.latitude)
                putDouble("lng", it.longitude)
            }
            putLong("user_birthday_timestamp", UalabeeUser.getInstance().birthdayTimestamp)
            putString("user_gender", UalabeeUser.getInstance().gender)
            putString("user_id", UalabeeUser.getInstance().userId)
            putString("os", "android")
            putDouble("distance", distance)
            putDouble("duration", duration)
        }

        if (transportType == 0) {
            // The first and the last ride; with a single ride, both are that one.
            val firstContainsLeg = requireSearchResult().legs.first { it.mode != "WALK" }
            // Positional components of the Leg data class. Here component 10 is used as the line
            // name, 11 as the route id, and 20 and 21 as places with a name, lat and lon.
            val firstRoute = firstContainsLeg.component10()
            val firstRouteId = firstContainsLeg.component11()
            val firstContainsStartPoint = firstContainsLeg.component20()
            val firstContainsEndPoint = firstContainsLeg.component21()
            val lastContainsLeg =
                requireSearchResult().legs.last { it.mode != "WALK" }
            val lastRoute = lastContainsLeg.component10()
            val lastRouteId = lastContainsLeg.component11()
            val lastContainsStartPoint = lastContainsLeg.component20()
            val lastContainsEndPoint = lastContainsLeg.component21()

            finishedParams.apply {
                putString("stop_address_a", firstContainsStartPoint.name)
                putDouble("stop_address_a_lat", firstContainsStartPoint.lat)
                putDouble("stop_address_a_lng", firstContainsStartPoint.lon)
                putString("stop_address_b", lastContainsEndPoint.name)
                putDouble("stop_address_b_lat", lastContainsEndPoint.lat)
                putDouble("stop_address_b_lng", lastContainsEndPoint.lon)
                firstRouteId?.run {
                    putString("route_id_a", this)
                }
                putString("line_a", firstRoute)
                // With transfers, b becomes the first ride's end, and c and d the last ride's
                // start and end. For example, rides A→B and C→D give b=B, c=C and d=D. Without
                // transfers, b is D.
                putBoolean("combination", requireSearchResult().transfers > 0)
                if (requireSearchResult().transfers > 0) {
                    putString("stop_address_b", firstContainsEndPoint.name)
                    putDouble("stop_address_b_lat", firstContainsEndPoint.lat)
                    putDouble("stop_address_b_lng", firstContainsEndPoint.lon)
                    putString("stop_address_c", lastContainsStartPoint.name)
                    putDouble("stop_address_c_lat", lastContainsStartPoint.lat)
                    putDouble("stop_address_c_lng", lastContainsStartPoint.lon)
                    putString("stop_address_d", lastContainsEndPoint.name)
                    putDouble("stop_address_d_lat", lastContainsEndPoint.lat)
                    putDouble("stop_address_d_lng", lastContainsEndPoint.lon)
                    lastRouteId?.run {
                        putString("route_id_b", this)
                    }
                    putString("line_b", lastRoute)
                }
            }
        } else {
            // For bike results, a set end station requires the start station to be set as well.
            if (endBikeStation != null) {
                finishedParams.apply {
                    putInt(
                        "bike_availables_to_point_a",
                        startBikeStation!!.bikesAvailable
                    )
                    putInt(
                        "docks_availables_to_point_b",
                        endBikeStation!!.docksAvailable
                    )
                }
            } else {
                // Cents times 1000 as a float; for example, 150 cents gives 150000.0.
                searchResult.fare?.run {
                    cents?.run {
                        finishedParams.putFloat("price_normal", (this * 1000).toFloat())
                    }
                }
                searchResult.fare?.run {
                    cents?.run {
                        finishedParams.putFloat("price_night", (this * 1000).toFloat())
                    }
                }
                // Any type other than 0 and 1 is reported as "remis".
                finishedParams.putString("car_type", if (transportType == 1) "taxi" else "remis")
            }
        }
        finishedParams.putFloat("battery_level", batteryLevel)
        // Waypoint string built only from the uploads that succeeded.
        finishedParams.putString("user_waypoint", AppUtils2.waypointsToString(visitedLocations))
        AppUtils2.logEvent(
            applicationContext,
            "live_trip_finished", finishedParams
        )

        AppUtils2.liveTripDocId = null

        updateCurrentNotification()

        Intent("trip-companion-service").apply {
            putExtra("request", "start_sharing")
            LocalBroadcastManager.getInstance(this@TripCompanionService).sendBroadcast(this)
        }
    }

    /**
     * Returns false when there is no active network or when it isn't connected.
     */
    fun isNetworkConnected(): Boolean {
        val connectivityManager =
            getSystemService("connectivity") as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }

    /**
     * Builds every notification this service posts. It stores a fresh builder in
     * notificationBuilder, so the helpers called during this build change it. It rebuilds the
     * shared AppUtils2.tripModeIntent that opens the trip screen, then adds actions and layout
     * according to notificationKind and notificationState. When offline, anything but the survey
     * shows the connection message instead and sets notificationState to ENABLED_CONNECTION.
     */
    private fun createNotification(
        title: String?,
        description: String?,
        stepHeaderBitmap: Bitmap?, stepBitmap: Bitmap?
    ): Notification {
        notificationBuilder = NotificationCompat.Builder(this, getString(R.string.trip_mode_notif_channel_id))
        notificationBuilder!!.setSmallIcon(R.drawable.ic_mia_bus_logo_splash)
            .setAutoCancel(true)
            .setColor(resources.getColor(R.color.ualabee_red)).setColorized(false)

        if (isNetworkConnected()) {
            notificationBuilder!!.setContentTitle(title).setContentText(description)
        } else {
            if (this.notificationKind != NotificationKind.SATISFACTION_NOTIFICATION) {
                notificationState = NotificationState.ENABLED_CONNECTION
                notificationBuilder!!.setContentTitle(getString(R.string.disabled_connection))
                    .setContentText(getString(R.string.enabled_connection))
            } else {
                notificationBuilder!!.setContentTitle(title).setContentText(description)
            }
        }

        // Rebuilt on every call so that the step index and share id match the latest state. The
        // sharing branches below copy its extras, so it has to be ready before them.
        AppUtils2.tripModeIntent = Intent(this, SearchResultDetailsActivity::class.java)
        AppUtils2.tripModeIntent.putExtra(
            "config_ciudad",
            configCiudad
        )
        AppUtils2.tripModeIntent.putExtra(
            "start_address",
            startAddress
        )
        AppUtils2.tripModeIntent.putExtra(
            "end_address",
            endAddress
        )
        AppUtils2.tripModeIntent.putExtra(
            "start_location",
            startLocation
        )
        AppUtils2.tripModeIntent.putExtra(
            "end_location",
            endLocation
        )
        AppUtils2.tripModeIntent.putExtra(
            "liveTripDocId",
            AppUtils2.liveTripDocId
        )
        AppUtils2.tripModeIntent.putExtra(
            "transportType",
            transportType
        )
        AppUtils2.tripModeIntent.putExtra(
            "bitmap_icon_B",
            iconBitmapB
        )
        AppUtils2.tripModeIntent.putExtra(
            "bitmap_icon_A",
            iconBitmapA
        )
        AppUtils2.tripModeIntent.putExtra(
            "trip_bundle",
            tripBundle
        )
        AppUtils2.tripModeIntent.putExtra(
            "search_result",
            searchResult as Parcelable?
        )
        AppUtils2.tripModeIntent.putExtra(
            "start_live_trip",
            false
        )
        AppUtils2.tripModeIntent.putExtra(
            "current_step_index",
            notificationSteps.indexOf(AppUtils2.currentStep)
        )
        AppUtils2.tripModeIntent.putExtra("key-is-opened-from-notification-or-deeplink", true)

        // Waypoints, and bike stations when the end station is set, are added only for types 1, 2
        // and 5.
        if (transportType == 1 || transportType == 2 || transportType == 5) {
            AppUtils2.tripModeIntent.putExtra(
                "waypoints",
                waypoints
            )
            if (endBikeStation != null) {
                AppUtils2.tripModeIntent.putExtra(
                    "closest_bike_station_to_starting_point",
                    startBikeStation as Parcelable?
                )
                AppUtils2.tripModeIntent.putExtra(
                    "closest_bike_station_to_ending_point",
                    endBikeStation as Parcelable?
                )
            }
        }

        // Assigning flags first drops any earlier ones. NEW_TASK is needed because the activity is
        // started from a service context.
        AppUtils2.tripModeIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        AppUtils2.tripModeIntent
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        AppUtils2.tripModeIntent.putExtra(
            "extra-started-from",
            startedFrom
        )

        when (notificationKind) {
            NotificationKind.SATISFACTION_NOTIFICATION -> {
                AppUtils2.tripModeIntent.putExtra("show_satisfaction_survey", true)
                AppUtils2.tripModeIntent.putExtra(
                    "search_uuid",
                    "${
                        UalabeeUser.getInstance().userId
                    }_${UalabeeUser.getInstance().lastSearchTimestamp}"
                )

                val deleteIntent =
                    Intent(this, NotificationDismissReceiver::class.java).apply {
                        putExtras(buildAnalyticsBundle())
                        putExtra(
                            "trip_mode_started_from",
                            startedFrom
                        )
                        putExtra("type", "satisfaction_survey_notif_dismiss")
                    }

                // Dismissing the survey broadcasts analytics data to NotificationDismissReceiver.
                val deleteIntentPending = PendingIntent.getBroadcast(
                    this, 1, deleteIntent,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
                )
                notificationBuilder!!.setColor(resources.getColor(R.color.ualabee_red))
                    .setDeleteIntent(
                        deleteIntentPending
                    )
                // Reset here so that only this one notification is the survey.
                notificationKind = NotificationKind.SERVICE_NOTIFICATION
                if (silentMode) {
                    silenceNotification()
                }
            }

            NotificationKind.SERVICE_NOTIFICATION -> {
                // Service notification: ongoing, with maximum priority, and always with a stop
                // action that broadcasts "live_trip-service-stopped".
                notificationBuilder!!.setPriority(NotificationCompat.PRIORITY_MAX)
                notificationBuilder!!.setOngoing(true)
                val stoppedIntent =
                    Intent("live_trip-service-stopped")
                val immutableCheckSdk30 =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) PendingIntent.FLAG_IMMUTABLE else 0
                val updateCurrentCheckSdk30 =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
                // PendingIntents are matched by action, component, data and request code, not by
                // extras. Broadcasts here with different actions therefore stay separate even
                // though they share request code 0.
                val stoppedPendingIntent = PendingIntent.getBroadcast(
                    this,
                    0,
                    stoppedIntent,
                    immutableCheckSdk30
                )
                notificationBuilder!!.addAction(
                    R.drawable.ic_baseline_close_24,
                    resources.getString(R.string.stop),
                    stoppedPendingIntent
                )
                AppUtils2.initRemoteConfig()
                val isRoutineBgTrackingEnabled =
                    FirebaseRemoteConfig.getInstance().getBoolean("background_tracking_enabled")
                // The background toggle appears only when both the start intent and remote config
                // allow it. FLAG_UPDATE_CURRENT replaces the extras of the existing PendingIntent
                // with those of the current state.
                if (showBackgroundToggle && isRoutineBgTrackingEnabled) {
                    when (backgroundTrackingState) {
                        BackgroundTrackingState.DISABLE_BACKGROUND_TRACKING -> {
                            val bgTrackingIntent = Intent("action-bg-tracking").apply {
                                putExtra("type", "routines_notif_action_click_bg_tracking")
                                putExtra("enable_background_tracking", false)
                                putExtra("common_result", commonResult as Parcelable?)
                                putExtra("config_ciudad", configCiudad)
                            }
                            val bgTrackingPendingIntent = PendingIntent.getBroadcast(
                                this,
                                0,
                                bgTrackingIntent,
                                updateCurrentCheckSdk30
                            )
                            notificationBuilder?.addAction(
                                R.drawable.ic_baseline_check_circle_green_24,
                                getString(R.string.routine_notification_enable_background_url_action),
                                bgTrackingPendingIntent
                            )
                        }

                        BackgroundTrackingState.ENABLE_BACKGROUND_TRACKING -> {
                            val bgTrackingIntent = Intent("action-bg-tracking").apply {
                                putExtra("type", "routines_notif_action_click_bg_tracking")
                                putExtra("enable_background_tracking", true)
                                putExtra("common_result", commonResult as Parcelable?)
                                putExtra("config_ciudad", configCiudad)
                            }
                            val bgTrackingPendingIntent = PendingIntent.getBroadcast(
                                this,
                                0,
                                bgTrackingIntent,
                                updateCurrentCheckSdk30
                            )
                            notificationBuilder?.addAction(
                                R.drawable.ic_baseline_check_circle_green_24,
                                getString(R.string.routine_notification_backgroud_tracking_url_disable_action),
                                bgTrackingPendingIntent
                            )
                        }
                    }
                }
                when (notificationState) {
                    NotificationState.STOP_SHARING -> {
                        // In both sharing states the custom layout is used only with the toggle
                        // hidden. Its main button finishes or starts the share, and the header
                        // bitmap becomes the small icon when it can be converted.
                        if (!showBackgroundToggle) {
                            notificationBuilder!!.setContentTitle(getString(R.string.it_is_sharing_your_way))
                            notificationBuilder!!.setContentText(getString(R.string.supervised_by_mia))
                            val liveTripIntent = Intent("live-trip").apply {
                                putExtra("request", "stop")
                            }
                            val liveTripPendingIntent = PendingIntent.getBroadcast(
                                this,
                                0,
                                liveTripIntent,
                                immutableCheckSdk30
                            )
                            notificationBuilder!!.addAction(
                                R.drawable.ic_baseline_close_24,
                                getString(R.string.finish_live_trip_title),
                                liveTripPendingIntent
                            )
                            val remoteViews = buildRemoteViews(
                                title, description, stepHeaderBitmap, stepBitmap,
                                liveTripPendingIntent
                            )
                            if (stepHeaderBitmap != null) {
                                val icon = IconCompat.createFromIcon(
                                    applicationContext,
                                    Icon.createWithBitmap(stepHeaderBitmap)
                                )
                                icon?.run {
                                    notificationBuilder!!.setSmallIcon(this)
                                }
                            }
                            notificationBuilder!!.setShowWhen(false)
                            notificationBuilder!!.setCustomContentView(remoteViews)
                                .setCustomBigContentView(remoteViews)
                            applyNotificationSound()
                        }
                    }

                    NotificationState.START_SHARING -> {
                        if (!showBackgroundToggle) {
                            val intentFor =
                                (Intent(this, SearchResultDetailsActivity::class.java)).apply {
                                    putExtras(AppUtils2.tripModeIntent)
                                    putExtra("start_live_trip", true)
                                    flags =
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                                }
                            intentFor.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            val pendingIntent =
                                PendingIntent.getActivity(this, 1, intentFor, updateCurrentCheckSdk30)
                            notificationBuilder!!.addAction(
                                R.drawable.ic_baseline_play_arrow_24,
                                resources.getString(R.string.start),
                                pendingIntent
                            )
                            val remoteView = buildRemoteViews(
                                title,
                                description,
                                stepHeaderBitmap,
                                stepBitmap,
                                pendingIntent
                            )
                            if (stepHeaderBitmap != null) {
                                val icon = IconCompat.createFromIcon(
                                    applicationContext,
                                    Icon.createWithBitmap(stepHeaderBitmap)
                                )
                                icon?.run {
                                    notificationBuilder!!.setSmallIcon(this)
                                }
                            }
                            notificationBuilder!!.setShowWhen(false)
                            notificationBuilder!!.setCustomContentView(remoteView)
                                .setCustomBigContentView(remoteView)
                            applyNotificationSound()
                        }
                    }

                    // GPS-off state: the action opens the trip screen asking to enable GPS, and
                    // silent mode also silences it.
                    NotificationState.ENABLED_GPS -> {
                        val intentForLocationDeny =
                            Intent(this, SearchResultDetailsActivity::class.java).apply {
                                putExtras(AppUtils2.tripModeIntent)
                                putExtra(
                                    "show_enable_gps_dialog",
                                    true
                                )
                                flags =
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                            }
                        intentForLocationDeny.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        val denyPendingIntent =
                            PendingIntent.getActivity(this, 2, intentForLocationDeny, updateCurrentCheckSdk30)
                        notificationBuilder!!.setColor(resources.getColor(R.color.ualabee_red))
                            .addAction(
                                R.drawable.ic_not_allowed_cancel,
                                resources.getString(R.string.permit),
                                denyPendingIntent
                            )
                        if (silentMode) {
                            silenceNotification()
                        }
                    }

                    // Offline state: the same screen action as above, but the sound follows
                    // applyNotificationSound.
                    NotificationState.ENABLED_CONNECTION -> {
                        val intentForLocationDeny =
                            Intent(this, SearchResultDetailsActivity::class.java).apply {
                                putExtras(AppUtils2.tripModeIntent)
                                putExtra(
                                    "show_enable_gps_dialog",
                                    true
                                )
                                flags =
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                            }
                        intentForLocationDeny.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        val denyPendingIntent =
                            PendingIntent.getActivity(this, 2, intentForLocationDeny, updateCurrentCheckSdk30)
                        notificationBuilder!!.setColor(resources.getColor(R.color.ualabee_red))
                            .addAction(
                                R.drawable.ic_not_allowed_cancel,
                                resources.getString(R.string.permit),
                                denyPendingIntent
                            )
                        applyNotificationSound()
                    }
                }
            }
        }
        val contentIntentFlags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
        // Tapping the notification opens the trip screen with the extras built above.
        val intentTripMode =
            PendingIntent.getActivity(this, 0, AppUtils2.tripModeIntent, contentIntentFlags)
        notificationBuilder!!.setContentIntent(intentTripMode)
        return notificationBuilder!!.build()
    }

    /**
     * Gives bound clients direct access to this service instance.
     */
    inner class ServiceBinder : Binder() {
        val service: TripCompanionService
            get() = this@TripCompanionService
    }

    /**
     * Returns the first wait step whose stop equals the argument, or the first leg step whose leg
     * equals it, using equals. With no match it returns the first step, so it returns null only
     * when the list is empty.
     */
    private fun findStepFor(stopOrLeg: Any): NotifStep? {
        if (notificationSteps.size == 0) return null
        for (step in notificationSteps) {
            if (step is WaitNotifStep && step.stop == stopOrLeg) {
                return step
            } else if (step is LegNotifStep && step.leg == stopOrLeg) {
                return step
            }
        }
        return notificationSteps[0]
    }

    /**
     * With at least two upcoming stop names on the current leg, the text names the next two. With
     * fewer, a generic go text is used.
     */
    private fun buildTripDescription(): String {
        val nextStops = AppUtils.getNextStopNames(AppUtils2.currentLeg)
        return if (nextStops.size > 1) getString(
            R.string.trip_mode_notification_on_trip_description,
            nextStops[0],
            nextStops[1]
        ) else getString(R.string.trip_mode_notification_go)
    }

    /**
     * Refreshes steps from the current searchResult. Walking-leg steps take the matching leg from
     * secondaryLegs. Each wait step replaces the leg of the step after it and recomputes its own
     * departure description. Every wait step must be followed by a leg step whose leg is in
     * secondaryLegs, or the index lookups throw. It ends by quietly reposting the current step.
     */
    private fun updateStepDescriptions() {
        for (step in notificationSteps) {
            if (step is LegNotifStep && step.leg?.mode == "WALK") {
                val oldLeg = (notificationSteps[notificationSteps.indexOf(step)] as LegNotifStep).leg
                val oldLegIndex = searchResult.secondaryLegs.indexOf(oldLeg)
                if (oldLegIndex != -1) {
                    step.leg = searchResult.secondaryLegs[oldLegIndex]
                }
            }
            if (step is WaitNotifStep) {
                val leg = (notificationSteps[notificationSteps.indexOf(step) + 1] as LegNotifStep).leg
                val newLegIndex = searchResult.secondaryLegs.indexOf(leg)
                val newLeg = searchResult.secondaryLegs[newLegIndex]
                (notificationSteps[notificationSteps.indexOf(step) + 1] as LegNotifStep).leg = newLeg
                // Realtime legs show a formatted arrival time. Without one, text such as "5 min."
                // becomes "5'", and with neither, "--" is shown. Scheduled legs show the planned
                // start as HH:mm, replaced by the real start time when known.
                step.desc = if (newLeg.isRealtime) {
                    if (newLeg.realtimeArrival != null && newLeg.realtimeArrival != "") {
                        StringUtils.formatDepartureTime(
                            newLeg.realtimeArrival, true,
                            true
                        ).toString()
                    } else if (newLeg.realtimeText != null && newLeg.realtimeText != "") {
                        newLeg.realtimeText!!.replace(
                            " min.",
                            "'",
                            false
                        )
                    } else {
                        "--"
                    }
                } else {
                    val format = SimpleDateFormat("HH:mm", Locale.getDefault())
                    var desc = StringUtils.formatDepartureTime(
                        format.format(Date(newLeg.startTime)),
                        true,
                        false
                    ).toString()
                    if (newLeg.realStartTime != null) {
                        desc = StringUtils.formatDepartureTime(
                            format.format(Date(newLeg.realStartTime!!)),
                            true,
                            false
                        ).toString()
                    }
                    desc
                }
            }
        }
        alertSound = false
        mNotificationManager.notify(2000, createNotification(
            AppUtils2.currentStep.title,
            AppUtils2.currentStep.desc,
            AppUtils2.currentStep.stepHeaderBitmap, AppUtils2.currentStep.stepBitmap
        ))
    }

    /**
     * Needs the user location to be set already. The battery percentage is level / scale * 100;
     * for example, level 45 of scale 100 gives 45.0.
     */
    private fun buildRealtimeMap(): MutableMap<String, Any?> {
        val latLng =
            LatLng(UalabeeUser.getInstance().location.latitude,
                UalabeeUser.getInstance().location.longitude)
        val input: MutableMap<String, Any?> = HashMap()
        input["realtime_user_location"] = latLng
        input["latest_update_timestamp"] = UalabeeUser.getInstance().location.time
        input["speed"] = UalabeeUser.getInstance().location.speed
        // Passing a null receiver reads the sticky battery broadcast without registering anything.
        val batteryStatus =
            this.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale: Int = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        input["battery_level"] = level.toFloat() / scale * 100
        return input
    }

    /**
     * Sound plays only when alertSound is set and the service isn't silent: the sounding channel,
     * the user's chosen sound (default notification tone when unset) and lights. In every other
     * case the quiet channel is used with no sound or vibration. From API 26 the channel decides
     * the sound, so the channel switch is what takes effect there.
     */
    fun applyNotificationSound() {
        if (alertSound && !silentMode) {
            val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val soundUri = defaultPrefs
                .getString(getString(R.string.pref_sound_key), defaultSoundUri.toString())

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder!!.setChannelId(getString(R.string.trip_mode_notif_channel_id))
            }

            notificationBuilder!!.setSound(Uri.parse(soundUri))
            notificationBuilder!!.setLights(resources.getColor(R.color.notification_light),
                3000, 3000)
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder!!.setChannelId(getString(R.string.normal_trip_mode_notif_channel_id))
            }

            notificationBuilder!!.setSound(null)
            notificationBuilder!!.setVibrate(null)
        }
    }

    /**
     * Moves one step forward or back and stays on the current step at either end. The move is
     * marked as manual so the next automatic update stays silent. For example, with four steps and
     * current index 3, next gives 4, which equals the size, so the step stays. A current step that
     * isn't in the list has index -1, so next gives the first step and previous stays.
     */
    private fun findAdjacentStep(next: Boolean): NotifStep? {
        if (notificationSteps.size == 0) return null
        alertSound = false
        stepAdvanced = true
        val notificationStep: NotifStep? =
            if (next) {
                val nextIndex = notificationSteps.indexOf(AppUtils2.currentStep) + 1
                if (nextIndex == notificationSteps.size) AppUtils2.currentStep else notificationSteps[nextIndex]
            } else {
                val previousIndex = notificationSteps.indexOf(AppUtils2.currentStep) - 1
                if (previousIndex < 0) AppUtils2.currentStep else notificationSteps[previousIndex]
            }

        return notificationStep
    }

    /**
     * Reposts notification 2000 for the current step. Rides get the next-stops text; walks and
     * waits get their own description.
     */
    private fun updateCurrentNotification() {
        val leg = (AppUtils2.currentStep as? LegNotifStep)?.leg
        if (leg != null && leg.mode != "WALK") {
            mNotificationManager.notify(2000,
                createNotification(
                AppUtils2.currentStep.title,
                buildTripDescription(),
                AppUtils2.currentStep.stepHeaderBitmap, AppUtils2.currentStep.stepBitmap
            ))
        } else {
            mNotificationManager.notify(2000,
                createNotification(
                AppUtils2.currentStep.title,
                AppUtils2.currentStep.desc,
                AppUtils2.currentStep.stepHeaderBitmap, AppUtils2.currentStep.stepBitmap
            ))
        }
    }

    /**
     * Fills the custom layout used for both the collapsed and the expanded view. The arrows appear
     * only with more than one step. Both broadcast "trip-companion-search-step": next carries
     * "search_next_step" true under request code 1, and previous carries no extra under code 0,
     * which the receiver reads as false. From API 31 it also sets the style on
     * notificationBuilder, so call it only during createNotification.
     */
    fun buildRemoteViews(
        title: String?, description: String?,
        stepHeaderBitmap: Bitmap?, stepBitmap: Bitmap?, service: PendingIntent
    ): RemoteViews {
        val remoteViews =
            RemoteViews(packageName, R.layout.layout_live_trip_notification)
        remoteViews.setTextViewText(R.id.title, title)
        remoteViews.setTextViewText(R.id.description, description)
        remoteViews.setImageViewBitmap(R.id.step_bitmap_im, stepBitmap)
        when (notificationState) {
            NotificationState.STOP_SHARING -> {
                remoteViews.setTextViewText(R.id.stop_button, getString(R.string.finish_live_trip_title))
            }

            NotificationState.START_SHARING -> {
                remoteViews.setTextViewText(R.id.stop_button, getString(R.string.start))
            }

            else -> {}
        }
        if (notificationSteps.size > 1) {
            remoteViews.setViewVisibility(R.id.next_search_result, View.VISIBLE)
            remoteViews.setViewVisibility(R.id.prev_search_result, View.VISIBLE)
            remoteViews.setImageViewBitmap(
                R.id.next_search_result,
                AppUtils2.tintBitmap(
                    AppUtils2.drawableToBitmap(
                        applicationContext,
                        R.drawable.ic_baseline_arrow_forward_ios_24
                    ), resources.getColor(R.color.white)
                )
            )
            remoteViews.setImageViewBitmap(
                R.id.prev_search_result,
                AppUtils2.tintBitmap(
                    AppUtils2.drawableToBitmap(
                        applicationContext,
                        R.drawable.ic_baseline_arrow_back_ios_24
                    ), resources.getColor(R.color.white)
                )
            )
        } else {
            remoteViews.setViewVisibility(R.id.next_search_result, View.GONE)
            remoteViews.setViewVisibility(R.id.prev_search_result, View.GONE)
        }
        stepHeaderBitmap?.run {
            remoteViews.setImageViewBitmap(
                R.id.step_icon_im,
                AppUtils2.tintBitmap(this, resources.getColor(R.color.ualabee_red))
            )
        }
        val nextSearchIntent =
            Intent("trip-companion-search-step")
        nextSearchIntent.putExtra("search_next_step", true)
        val immutableCheckSdk30 =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) PendingIntent.FLAG_IMMUTABLE else 0
        val nextSearchPendingIntent =
            PendingIntent.getBroadcast(
                applicationContext,
                1,
                nextSearchIntent,
                immutableCheckSdk30
            )
        remoteViews.setOnClickPendingIntent(
            R.id.next_search_result,
            nextSearchPendingIntent
        )
        val prevSearchIntent =
            Intent("trip-companion-search-step")
        val prevSearchPendingIntent =
            PendingIntent.getBroadcast(
                applicationContext,
                0,
                prevSearchIntent,
                immutableCheckSdk30
            )
        remoteViews.setOnClickPendingIntent(
            R.id.prev_search_result,
            prevSearchPendingIntent
        )
        val bigText = getString(R.string.your_trip_mode_arrival_time, timeFormat.format(Date(searchResult.endTime)))
        // Below API 31 the arrival line sits inside the layout, with its label coloured from
        // character 0 to the label's length. From API 31 the same time goes into the BigTextStyle
        // summary, and the layout line is hidden.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            val arrivalTimeToStartLabel = getString(R.string.arrival_time_to_start)
            val arrivalTimeText = getString(
                R.string.arrival_with_estimated_start_time_description,
                arrivalTimeToStartLabel,
                getString(R.string.your_trip_mode_arrival_time, timeFormat.format(Date(searchResult.endTime)))
            )
            remoteViews.setViewVisibility(
                R.id.step_icon_im,
                View.VISIBLE
            )
            remoteViews.setViewPadding(
                R.id.texts_container,
                AppUtils2.dpToPx(15f, applicationContext),
                AppUtils2.dpToPx(15f, applicationContext),
                AppUtils2.dpToPx(5f, applicationContext),
                0
            )
            val styledText: Spannable = SpannableString(arrivalTimeText)
            val labelColor = resources.getColor(R.color.ualabee_red)
            styledText.setSpan(
                ForegroundColorSpan(labelColor),
                0,
                getString(R.string.arrival_time_to_start).length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            remoteViews.setTextViewText(R.id.stopping_route_description_tv, styledText)
        } else {
            remoteViews.setTextViewText(
                R.id.stopping_route_description_tv,
                bigText
            )
            notificationBuilder!!.setStyle(
                NotificationCompat.BigTextStyle(notificationBuilder!!).setSummaryText(
                    bigText
                )
            )
            remoteViews.setViewVisibility(
                R.id.stopping_route_description_tv,
                View.GONE
            )
        }
        val cancelIntent =
            Intent("live_trip-service-stopped")
        val cancelPendingIntent =
            PendingIntent.getBroadcast(
                this,
                0,
                cancelIntent,
                immutableCheckSdk30
            )
        // The main button fires the PendingIntent passed in by the caller. The close icon stops
        // the service.
        remoteViews.setOnClickPendingIntent(R.id.stop_button, service)
        remoteViews.setOnClickPendingIntent(
            R.id.close_button_im,
            cancelPendingIntent
        )
        return remoteViews
    }

    /**
     * Moves the notification being built to the quiet channel and removes its sound and vibration.
     */
    fun silenceNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder!!.setChannelId(getString(R.string.normal_trip_mode_notif_channel_id))
        }

        notificationBuilder!!.setSound(null)
        notificationBuilder!!.setVibrate(null)
    }

    /**
     * Collects user, city, search and per-ride fields for analytics events. Rides are numbered
     * from 1, skipping walks; for example, WALK, BUS, WALK, TRAIN gives trip_id_1 for the bus and
     * trip_id_2 for the train. Stop codes list each ride's origin and destination ids, so rides
     * 12→34 and 56→78 give "12,34,56,78". The city and ride fields are skipped while those
     * properties aren't set yet.
     */
    fun buildAnalyticsBundle(): Bundle {
        val bundle = Bundle()
        bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().birthdayTimestamp)
        bundle.putString("user_gender", UalabeeUser.getInstance().gender)
        bundle.putString("user_id", UalabeeUser.getInstance().userId)
        if (this::configCiudad.isInitialized) {
            bundle.putString("city_id", configCiudad.cityId.toString())
        }
        bundle.putString("os", "android")
        bundle.putString(
            "search_uuid",
            UalabeeUser.getInstance().userId + "_" + UalabeeUser.getInstance().lastSearchTimestamp
        )
        bundle.putLong("trip_duration_ms", Date().time - tripStartMillis)
        var stopCodes = ""
        if (this::searchResult.isInitialized) {
            val legs = searchResult.legs
            val size = searchResult.legs.size
            var tripStopCodes = ""
            var missingStopId = false
            var tripIndex = 0
            for (i in 0 until size) {
                if (legs[i].mode != "WALK") {
                    tripIndex++
                    bundle.putString("trip_id_$tripIndex", legs[i].tripId)
                    bundle.putString("route_id_$tripIndex", legs[i].routeId)
                    bundle.putString("route_name_$tripIndex", legs[i].headsign)
                    bundle.putString("line_id_$tripIndex", legs[i].shapeId)
                    bundle.putString("line_name_$tripIndex", legs[i].route)
                    bundle.putInt("transportation_type_id_$tripIndex", legs[i].transportTypeId)
                    legs[i].affected?.let {
                        bundle.putBoolean("trip_${tripIndex}_is_affected", it)
                    }
                    // A missing origin or destination id is skipped but flagged, so the lookup in
                    // secondary legs below runs.
                    if (tripStopCodes == "") {
                        if (legs[i].from.stopId != null) {
                            tripStopCodes = legs[i].from.stopId.toString()
                        } else {
                            missingStopId = true
                        }
                    } else if (legs[i].from.stopId != null) {
                        tripStopCodes = tripStopCodes + "," + legs[i].from.stopId
                    } else {
                        missingStopId = true
                    }
                    if (legs[i].to.stopId == null) {
                        missingStopId = true
                    } else {
                        tripStopCodes = tripStopCodes + "," + legs[i].to.stopId
                    }
                }
            }
            // Legs without stop ids are completed from the secondary legs
            if (missingStopId && this::secondaryLegs.isInitialized) {
                // Codes are appended after those already collected. A null stop id is written as
                // the text "null", which the next check catches.
                for (leg in secondaryLegs) {
                    if (leg.mode != "WALK") {
                        val codesWithOrigin = if (tripStopCodes == "") {
                            leg.from.stopId.toString()
                        } else {
                            tripStopCodes + "," + leg.from.stopId
                        }
                        tripStopCodes = codesWithOrigin + "," + leg.to.stopId
                    }
                }
            }
            // Any "null" text makes the codes get rebuilt from AppUtils2.activeSearchResult. When
            // that is null too, stop_codes is sent empty.
            if (tripStopCodes.contains("null", ignoreCase = true)) {
                val activeResult = AppUtils2.activeSearchResult
                if (activeResult != null) {
                    stopCodes = ""
                    for (leg in activeResult.legs) {
                        if (leg.mode != "WALK") {
                            val codesWithOrigin = if (stopCodes == "") {
                                leg.from.stopId.toString()
                            } else {
                                stopCodes + "," + leg.from.stopId
                            }
                            stopCodes = codesWithOrigin + "," + leg.to.stopId
                        }
                    }
                }
            } else {
                stopCodes = tripStopCodes
            }
        }
        UalabeeUser.getInstance().location?.let {
            bundle.putDouble("lat", it.latitude)
            bundle.putDouble("lng", it.longitude)
        }
        bundle.putString("stop_codes", stopCodes)
        bundle.putString("started_from", startedFrom)
        return bundle
    }

    /**
     * Sends the heartbeat on the IO dispatcher in GlobalScope. The Job isn't stored, so onDestroy
     * doesn't cancel a send that is in progress.
     */
    private fun launchHeartbeat(heartbeat: JSONObject): Job {
        return GlobalScope.launch(Dispatchers.IO) { HeartbeatApi.sendHeartbeat(heartbeat) }
    }

    /**
     * Fills the step bitmaps on a background thread. Walking legs get local drawables right away:
     * the first one the INIT_WALK picture and later ones WALK. Ride and wait steps get their
     * transport type's flat icon from the image pipeline once it arrives, so notifications built
     * before that lack it until the next rebuild. Every step must be a LegNotifStep or a
     * WaitNotifStep, and each ride leg needs a transport type present in the city config.
     */
    fun startLoadingStepImages() {
        val imageLoader = Thread {
            var walkStepCount = 0
            for (step in notificationSteps) {
                var stepTransportType: TransportType? = null
                if (step is LegNotifStep) {
                    val walkLeg = step.leg
                    if (walkLeg != null && walkLeg.mode == "WALK") {
                        val stepType = if (walkStepCount == 0) StepType.INIT_WALK else StepType.WALK
                        step.stepHeaderBitmap = AppUtils2.drawableToBitmap(applicationContext, R.drawable.ic_open_notification)
                        step.stepBitmap = AppUtils2.createStepBitmap(stepType, null, applicationContext)
                        walkStepCount++
                        continue
                    }
                    val legTransportType = step.leg?.let {
                        AppUtils2.findTransportType(configCiudad.transportTypes, it.transportTypeId)
                    }!!
                    val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(legTransportType.flatIcon)).build()
                    val dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, applicationContext)
                    dataSource.subscribe(object : BaseBitmapDataSubscriber() {
                        override fun onNewResultImpl(bitmap: Bitmap?) {
                            if (bitmap != null) {
                                // The bitmap given to onNewResultImpl is only valid during the
                                // call, so a copy is kept. Failures leave the header bitmap as it
                                // was.
                                step.stepHeaderBitmap = bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, false)
                            }
                        }

                        override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
                        }
                    }, CallerThreadExecutor.getInstance())
                    continue
                }
                // Any step that isn't a leg step is cast to a wait step, which throws for any
                // other step type.
                val waitStep = step as WaitNotifStep
                val stopTransportType = waitStep.stop.transportType
                if (stopTransportType != null) {
                    stepTransportType = AppUtils2.findTransportType(
                        configCiudad.transportTypes,
                        stopTransportType.transportTypeId
                    )
                }
                val flatIcon = stepTransportType?.flatIcon ?: ""
                val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(flatIcon)).build()
                val dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, applicationContext)
                dataSource.subscribe(object : BaseBitmapDataSubscriber() {
                    override fun onNewResultImpl(bitmap: Bitmap?) {
                        if (bitmap != null) {
                            waitStep.stepHeaderBitmap = bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, false)
                        }
                    }

                    override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
                    }
                }, CallerThreadExecutor.getInstance())
            }
        }
        imageLoader.start()
    }

    /**
     * Posts through the main-looper handler, so the toast is shown on the main thread from any
     * calling thread. Toasts still pending when onDestroy runs are dropped.
     */
    fun postToast(string: String) {
        handler.post {
            Toast.makeText(
                applicationContext,
                string,
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Scope passed to AppUtils2.findCurrentLeg; this service passes ALL.
     */
    enum class LocationScope { ONLY_TRIPS, ALL }

    /**
     * Picture kind passed to AppUtils2.createStepBitmap.
     */
    enum class StepType { WALK, STOP_WAIT, ON_TRIP, INIT_WALK }

    /**
     * STOP_SHARING and START_SHARING choose the custom sharing layout. ENABLED_GPS and
     * ENABLED_CONNECTION choose the settings action.
     */
    enum class NotificationState {
        STOP_SHARING, START_SHARING, ENABLED_GPS,
        ENABLED_CONNECTION
    }

    /**
     * Decides the label and extra of the background-tracking action; the bgTracking receiver flips
     * it.
     */
    enum class BackgroundTrackingState { ENABLE_BACKGROUND_TRACKING, DISABLE_BACKGROUND_TRACKING }

    /**
     * Decides whether createNotification builds the ongoing service notification or the one-time
     * survey.
     */
    enum class NotificationKind { SERVICE_NOTIFICATION, SATISFACTION_NOTIFICATION }

    companion object {

        @JvmField
        var bgTrackingReceiver: BroadcastReceiver? = null

        /**
         * Logs background_tracking_toggle with the city bundle plus the source name. A null
         * enabled value is logged as false.
         */
        fun notifyBackgroundToggle(
            context: Context,
            configCiudad: ConfigCiudad,
            enabled: Boolean?,
            from: String
        ) {
            val bundle = AppUtils.buildCityBundle(configCiudad).apply {
                putString("from", from)
                putBoolean("is_background_tracking_enabled", enabled == true)
            }
            AppUtils2.logEvent(
                context,
                "background_tracking_toggle", bundle
            )
        }

    }
}

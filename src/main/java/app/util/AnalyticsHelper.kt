package app.util

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.os.Looper
import androidx.core.content.ContextCompat
import com.fenrevo.fenrevo.objects.CityData
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Route
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.GoogleMap
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace

/**
 * The map screens' location and screen tracking: the user's position while a map screen is on
 * (its my-location layer), performance traces per screen, map gesture events, and the shortcuts
 * the routines open.
 */
class AnalyticsHelper {
    companion object {

        /** Off while the map screen's tracking mode is stopped. */
        var enabled = true

        fun isDisabled() = !enabled

        /** Whether the user dragged the bottom sheet since the map opened. */
        var isSheetDragged = false

        /** Whether the map screen's camera was restored, so it need not center on the user. */
        var isCameraRestored = false

        /** The last position the updates delivered. */
        var lastLocation: Location? = null
            private set

        private var client: FusedLocationProviderClient? = null
        private var callback: LocationCallback? = null
        private val traces = HashMap<String, Trace>()

        /** Whether location updates are running and have a position. */
        fun isLocationActive(): Boolean = callback != null && lastLocation != null

        /** Asks once for the device's current position. */
        @SuppressLint("MissingPermission")
        fun requestLocationUpdate() {
            client?.lastLocation?.addOnSuccessListener { if (it != null) lastLocation = it }
        }

        /** A map screen comes to the front: its trace starts and location updates run while it is on. */
        fun attach(activity: Activity, map: GoogleMap?, screenName: String) {
            traces.getOrPut(screenName) { FirebasePerformance.getInstance().newTrace(screenName).also { it.start() } }
            resumeLocationUpdates(activity, map, null)
        }

        fun detach(activity: Activity) = pauseLocationUpdates(activity)

        fun onScreenPaused(screenName: String) = stopScreenTrace(screenName)

        @JvmStatic
        fun stopScreenTrace(screenName: String) {
            traces.remove(screenName)?.stop()
        }

        /** Logs the user's own moves of [map] ("map_moved_by_user"). */
        fun setupMapAnalytics(map: GoogleMap, activity: Activity) {
            map.setOnCameraMoveStartedListener { reason ->
                if (reason == GoogleMap.REASON_GESTURE) {
                    AppUtils2.logEvent(activity, "map_moved_by_user", Bundle().apply { putString("screen", activity.javaClass.simpleName) })
                }
            }
        }

        /** Shows the user's position on [map] (the caller checked the location permission). */
        @SuppressLint("MissingPermission")
        @JvmStatic
        fun enableMyLocation(map: GoogleMap, activity: Activity) {
            map.isMyLocationEnabled = true
            resumeLocationUpdates(activity, map, null)
        }

        @JvmStatic
        fun pauseLocationUpdates(activity: Activity) {
            callback?.let { client?.removeLocationUpdates(it) }
            callback = null
        }

        /** Starts location updates (when the permission is granted); [listener] also gets them. */
        @SuppressLint("MissingPermission")
        @JvmStatic
        fun resumeLocationUpdates(activity: Activity, map: GoogleMap?, listener: LocationCallback?) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
            pauseLocationUpdates(activity)
            val fused = LocationServices.getFusedLocationProviderClient(activity)
            val updates = object : LocationCallback() {
                override fun onLocationResult(result: LocationResult) {
                    lastLocation = result.lastLocation
                    listener?.onLocationResult(result)
                }
            }
            client = fused
            callback = updates
            fused.requestLocationUpdates(LocationRequest.create().setInterval(10000).setFastestInterval(5000).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY), updates, Looper.getMainLooper())
        }

        /** Opens a line's details. */
        @JvmStatic
        fun openRouteDetail(context: Context, route: Route?, config: ConfigCiudad?) {
            val intent = Intent().setClassName(context, "com.fenrevo.fenrevo.activities.RouteDetailsActivity")
            intent.putExtra("extra-route", route as android.os.Parcelable?)
            intent.putExtra("extra-config-ciudad", config ?: CityData.getInstance().config)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        /** Opens the trip planner's search. */
        @JvmStatic
        fun openTripPlanner(context: Context) {
            val intent = Intent().setClassName(context, "com.fenrevo.fenrevo.activities.PlacesActivity")
            intent.putExtra("extra-config-ciudad", CityData.getInstance().config)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}

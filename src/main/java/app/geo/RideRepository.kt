/*
 * Talks to the taxi-ride HTTP API and turns its replies into MotoTaxi values, bundles and flags:
 * nearby drivers (simulated or from heartbeats), one driver's position, ride price details, ride
 * requests and cancellations. Suspend functions run the blocking ApiClient calls on
 * Dispatchers.Default and turn failures into null, false or a partial list after logging, while
 * fetchRideDetails uses a plain thread and a Play Services Task. Distances come from a haversine
 * helper and become travel times at a fixed speed. requestRide first resolves place names through
 * the user's saved places, loading them when the cached list is empty. The companion's pollCount
 * and tracking are shared by every call.
 */
package app.geo

import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.core.os.bundleOf
import app.places.SavedPlace
import app.styles.ApiClient
import app.styles.BuildConfig
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.GeoPoint
import com.fenrevo.fenrevo.activities.MapsActivity
import com.fenrevo.fenrevo.activities.SearchResultDetailsActivity
import com.fenrevo.fenrevo.objects.FavPlace
import com.fenrevo.fenrevo.objects.MotoTaxi
import com.fenrevo.fenrevo.objects.SearchResult
import com.fenrevo.fenrevo.objects.UalabeeUser
import java.util.Comparator
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.float
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.json.JSONObject

/**
 * Holds no instance members; everything lives in the companion, so callers use the class name and
 * all calls share the same pollCount and tracking state.
 */
abstract class RideRepository {
    companion object {
        /**
         * javaClass here is the companion object's class, so log lines are tagged with the name
         * ending in $Companion.
         */
        private val tag = javaClass.name
        /**
         * Counts driver-location responses that parsed as JSON objects; no code in this class
         * resets it, so it keeps growing for the life of the process.
         */
        private var pollCount = 0
        private var tracking = false

        fun isTrackingEnabled(): Boolean = tracking

        /**
         * Great-circle distance in meters on a sphere of radius 6,371 km. Example: (0, 0) to (0,
         * 0.01) gives dLon ≈ 0.0001745 rad and a result of about 1,112 m.
         */
        fun metersBetween(a: LatLng, b: LatLng): Double {
            val r = 6_371_000.0
            val dLat = Math.toRadians(b.latitude - a.latitude)
            val dLon = Math.toRadians(b.longitude - a.longitude)
            val lat1 = Math.toRadians(a.latitude)
            val lat2 = Math.toRadians(b.latitude)

            // h is the haversine term, sin²(Δφ/2) + cos φ1·cos φ2·sin²(Δλ/2), which stays between
            // 0 and 1 for real coordinates.
            val h =
                    sin(dLat / 2) * sin(dLat / 2) +
                            cos(lat1) * cos(lat2) * sin(dLon / 2) * sin(dLon / 2)

            return 2.0 * atan2(sqrt(h), sqrt(1.0 - h)) * r
        }

        // Travel time in whole seconds for the distance at the given speed in km/h
        fun durationMsForMeters(distanceMeters: Double, kmh: Double): Long {
            // kmh / 3.6 converts to meters per second. Example: 1,000 m at 10 km/h is 1000 / 2.778
            // = 360 s, truncated toward zero by toLong; kmh of 0 gives an infinite quotient, which
            // toLong clamps to Long.MAX_VALUE.
            val seconds = distanceMeters / (kmh / 3.6)
            return seconds.toLong()
        }

        /**
         * Builds count fake taxis scattered inside a square of ±radiusDeg degrees around center,
         * each with a travel time to center at kmh. radiusDeg must be positive, because
         * Random.nextDouble rejects an empty range.
         */
        private suspend fun generateNearbyTaxis(
                center: LatLng,
                radiusDeg: Double = 0.01,
                count: Int = 10,
                kmh: Double = 10.0
        ): List<MotoTaxi> {
            // Holds a Default-dispatcher thread for two seconds while the caller suspends, so
            // simulated results arrive with a delay.
            withContext(Dispatchers.Default) { Thread.sleep(2000L) }

            val list = mutableListOf<MotoTaxi>()
            repeat(count) {
                // dx is added to latitude and dy to longitude; 0.01° of latitude is about 1.1 km.
                val dx = Random.nextDouble(-radiusDeg, radiusDeg)
                val dy = Random.nextDouble(-radiusDeg, radiusDeg)

                val lat = center.latitude + dx
                val lng = center.longitude + dy
                val target = LatLng(lat, lng)

                // Seconds from durationMsForMeters times 1000 gives milliseconds. Example: 360 s
                // becomes 360,000 ms.
                val etaMs = durationMsForMeters(metersBetween(center, target), kmh) * 1000
                // atan2(east offset, north offset) is an angle in radians in -π..π, converted here to degrees.
                val bearing = Math.toDegrees(atan2(dy, dx)).toFloat()
                list +=
                        MotoTaxi(
                                location_lat = lat,
                                location_lng = lng,
                                locationToPickupPointDurationMs = etaMs,
                                bearing,
                                speed = Random.nextFloat() * 10.0f,
                                altitude = Random.nextFloat() * 100.0f
                        )
            }

            // sort taxis by distance to the start point
            if (list.size > 1)
                    // Orders the list with the comparator at the end of this companion, by each
                    // taxi's distanceToStartPointMs value.
                    list.sortWith(
                            MotoTaxiDistanceComparator()
                    )

            return list
        }

        /**
         * Polls the server for the assigned driver's position in a ride. Returns null for a "403"
         * reply or any exception. A missing lat, lng or duration field becomes 0.
         */
        suspend fun fetchDriverLocation(cityId: Int, rideId: String): MotoTaxi? {
            val baseUrl = ApiClient.baseUrl()
            val urlString = "$baseUrl" + "cities/" + "$cityId" + "/taxiRides/getDriverLocation?taxi_ride_id=" + "$rideId"
            val json = Json { isLenient = true; ignoreUnknownKeys = true }

            return withContext(Dispatchers.Default) {
                try {
                            val response =
                                    ApiClient.getJson(
                                            urlString
                                    ).toString()

                            println("jsonArrayString = $response")

                            // The reply is compared as text, so only a body that is exactly 403
                            // stops here before JSON parsing.
                            if (response == "403") {
                                return@withContext null
                            }

                            val driverLocation =
                                    json.parseToJsonElement(response).jsonObject

                            // Counted only after the reply parsed as an object, so 403 replies and
                            // parse failures do not advance the count.
                            pollCount++

                            if (SearchResultDetailsActivity.tripState ==
                                        SearchResultDetailsActivity.TripState.ASSIGNED_DRIVER ||
                                            SearchResultDetailsActivity.tripState ==
                                                    SearchResultDetailsActivity.TripState.DRIVER_ARRIVED

                            ) {
                                // From the third counted poll on, while the trip is in the
                                // assigned or arrived state and tracking is on, the user's own
                                // location is returned with zero duration instead of the server's
                                // coordinates.
                                if (pollCount >= 3) {
                                    if (isTrackingEnabled()) {
                                        val userLatLng =
                                                UalabeeUser.getInstance().location
                                        return@withContext (MotoTaxi(
                                                location_lat = userLatLng.latitude,
                                                location_lng = userLatLng.longitude,
                                                locationToPickupPointDurationMs = 0L,
                                                navigation_bearing = 45f,
                                                speed = 0f,
                                                altitude = 0f
                                        ))
                                    }
                                }
                            }

                            // A missing key gives 0.0, which places the driver at latitude and
                            // longitude zero rather than failing.
                            val lat = driverLocation["lat"]?.jsonPrimitive?.double ?: 0.0

                            val lng = driverLocation["lng"]?.jsonPrimitive?.double ?: 0.0

                            val driverToPickupDuration =
                                    driverLocation["driver_to_pickup_duration"]?.jsonPrimitive?.long
                                            ?: 0L

                            // Bearing is fixed at 45 and speed and altitude at 0, because this
                            // endpoint's reply supplies only position and duration.
                            return@withContext (MotoTaxi(
                                    location_lat = lat,
                                    location_lng = lng,
                                    locationToPickupPointDurationMs = driverToPickupDuration,
                                    navigation_bearing = 45f,
                                    speed = 0f,
                                    altitude = 0f
                            ))
                        } catch (e: Exception) {
                            Log.e(tag, e.localizedMessage ?: "")
                            e.printStackTrace()
                            return@withContext null
                        }
            }
        }

        // Simulated taxis around the center, or live driver heartbeats from the server
        suspend fun fetchMotoTaxis(
                center: LatLng,
                cityId: Int?,
                simulated: Boolean
        ): List<MotoTaxi> {
            // The simulated path ignores cityId and takes at least two seconds because of the
            // delay in generateNearbyTaxis.
            if (simulated) {
                return generateNearbyTaxis(center)
            }
            return fetchDriverHeartbeats(cityId, center)
        }

        /**
         * Fetches real drivers near center and converts each entry of the reply's result array
         * into a MotoTaxi with a travel time at 10 km/h.
         */
        suspend fun fetchDriverHeartbeats(
                cityId: Int?,
                center: LatLng
        ): List<MotoTaxi> {

            val baseUrl = ApiClient.baseUrl()
            val lat = center.latitude
            val lng = center.longitude

            val urlString =
                    baseUrl +
                            "cities/" +
                            "$cityId" +
                            "/taxiRides/getTaxiDriverHeartbeats" +
                            "?lat=" +
                            "$lat" +
                            "&lng=" +
                            "$lng"

            val taxiList = mutableListOf<MotoTaxi>()

            val json = Json { isLenient = true; ignoreUnknownKeys = true }
            return withContext(Dispatchers.Default) {
                try {
                    val response =
                            ApiClient.getJson(
                                    urlString
                            )

                    // A reply whose text is 403 returns the still-empty list.
                    if (response.toString() == "403") {
                        return@withContext taxiList
                    }

                    // The reply is read with org.json to pick out result, then reserialized and
                    // parsed again with kotlinx so the array can be walked as JsonElements; a
                    // result that is not an array throws and falls into the catch.
                    val jsonObject = JSONObject(response)

                    val result = jsonObject["result"]

                    val driversElement = json.parseToJsonElement(result.toString())

                    val driversArray = driversElement.jsonArray

                    val approximateSpeed = 10.0 // km/h for travel time calculation

                    for (driverElement in driversArray) {
                        val driver = driverElement.jsonObject

                        val dist = driver["distance"]?.jsonPrimitive?.double ?: 0.0

                        // distance is taken as meters. Example: 500 m at 10 km/h is 180 s, stored
                        // as 180,000 ms.
                        val distanceDuration = durationMsForMeters(dist, approximateSpeed) * 1000

                        // A JSON null is a JsonPrimitive whose .float throws, so null is checked
                        // first and becomes 0, the same value used when the key is missing.
                        val bearing =
                                (if (driver["bearing"] is JsonNull) 0.0f else driver["bearing"]?.jsonPrimitive?.float
                                        ?: 0.0f)
                        val speed = (if (driver["speed"] is JsonNull) 0.0f else driver["speed"]?.jsonPrimitive?.float
                                ?: 0.0f)
                        val altitude = (if (driver["altitude"] is JsonNull) 0.0f else driver["altitude"]?.jsonPrimitive?.float
                                ?: 0.0f)

                        val driverLat = driver["lat"]?.jsonPrimitive?.double ?: 0.0

                        val driverLng = driver["lng"]?.jsonPrimitive?.double ?: 0.0

                        taxiList +=
                                MotoTaxi(
                                        location_lat = driverLat,
                                        location_lng = driverLng,
                                        locationToPickupPointDurationMs = distanceDuration,
                                        navigation_bearing = bearing,
                                        speed = speed,
                                        altitude = altitude
                                )
                    }

                    // Because taxiList is filled in place, an exception partway through makes the
                    // catch return the drivers already parsed, not an empty list.
                    return@withContext taxiList
                } catch (e: Exception) {
                    Log.e(tag, e.localizedMessage ?: "")
                    e.printStackTrace()
                    return@withContext taxiList
                }
            }
        }

        /**
         * Entry point for Java callers that want a Task: the request runs on a new thread and the
         * returned Task completes when postRideDetailsRequest sets a result or an exception.
         */
        @JvmStatic
        fun fetchRideDetails(
                cityId: Int,
                latLngFrom: LatLng,
                latLngTo: LatLng,
                distance: Double,
                duration: Long
        ): Task<Bundle?> {
            val taskCompletionSource = TaskCompletionSource<Bundle?>()
            val backgroundThread = Thread {
                postRideDetailsRequest(
                    cityId,
                    latLngFrom,
                    latLngTo,
                    distance, duration, taskCompletionSource
                )
            }
            backgroundThread.start()

            return taskCompletionSource.task
        }

        /**
         * Returns true only when the reply's result object reports ride_state "canceled"; a reply
         * without result throws JSONException, which is logged and turned into false.
         */
        suspend fun cancelRide(
                cityId: Int,
                rideId: String,
                reasonId: String?,
                otherReasonText: String?
        ): Boolean {
            val baseUrl = ApiClient.baseUrl()
            val fullUrl = baseUrl + "cities/" + "$cityId" + "/taxiRides/cancel"

            return withContext(Dispatchers.Default) {
                try {
                    val response: JSONObject

                    val json = JSONObject()
                    json.put("taxi_ride_id", rideId)
                    // Optional fields are left out of the body when null, not sent as JSON nulls.
                    if (reasonId != null) {
                        json.put("reason_id", reasonId)
                    }
                    if (otherReasonText != null) {
                        json.put("other_reason_text", otherReasonText)
                    }

                    println("jsonResponse = $json")

                    val jsonResponse =
                            ApiClient.sendRequest(
                                    fullUrl,
                                    json,
                                    "POST",
                                    BuildConfig.VERSION_CODE,
                                    null
                            )

                    println("jsonResponse cancel = $jsonResponse")

                    response = jsonResponse

                    val result = response.getJSONObject("result")
                    result.has("ride_state") && result.getString("ride_state") == "canceled"
                } catch (e: Exception) {
                    Log.e(tag, e.localizedMessage ?: "")
                    e.printStackTrace()
                    false
                }
            }
        }

        /**
         * Completion callback for the saved-places load. On success it converts every SavedPlace,
         * relabels the two special types, and replaces the user's favorite list with the
         * accumulated one. On failure or cancellation it does nothing, because the separate
         * failure and cancel listeners log those cases.
         */
        private fun onFavPlacesLoaded(
                allFavPlaces: ArrayList<FavPlace>,
                task: Task<*>
        ) {
            if (task.isSuccessful) {
                // Unchecked cast: a result of another element type fails only when an element is
                // used, with a ClassCastException thrown inside the listener.
                for (document in (task.result as List<SavedPlace>)) {
                    val name: String = document.name
                    val address: String = document.address
                    val lat: Double = document.latitude
                    val lng: Double = document.longitude
                    val id: String = document.id
                    val placeId: String = document.placeId
                    val type: String? = document.type

                    val favPlace: FavPlace
                    // saved_place_work becomes "work" and saved_place_home becomes "home"; any
                    // other type, including null, is kept as it is.
                    if (type == "saved_place_work") {
                        favPlace = FavPlace(
                            name, address, GeoPoint(lat, lng), id,
                            "work", placeId
                        )
                    } else if (type == "saved_place_home") {
                        favPlace = FavPlace(
                            name, address, GeoPoint(lat, lng), id,
                            "home", placeId
                        )
                    } else {
                        favPlace = FavPlace(
                            name, address, GeoPoint(lat, lng), id,
                            document.type, placeId
                        )
                    }

                    // Appends to the caller's list, so the list passed to setFavPlaces holds only
                    // the places from this load.
                    allFavPlaces.add(favPlace)
                }

                (UalabeeUser.getInstance()).setFavPlaces(allFavPlaces)
            }
        }

        /**
         * Logged under the MapsActivity tag, not this class's tag.
         */
        private fun onFavPlacesFailed(exception: Exception) {
            Log.e("MapsActivity", "Error getting documents: ", exception)
        }


        private fun onFavPlacesCancelled() {
            Log.e("MapsActivity", "Error getting documents: ")
        }

        /**
         * Matches against favorite names, not place IDs or addresses, and returns the first
         * match's address; with no match the input string comes back unchanged. Example: "Home"
         * with a favorite named "Home" at "12 Main St" gives "12 Main St".
         */
        fun findFavPlaceAddress(placeIdOrAddress: String): String {

                var foundAddress = placeIdOrAddress
                for (favPlace in UalabeeUser.getInstance().favPlaces) {
                        if (favPlace.name == placeIdOrAddress) {
                        foundAddress = favPlace.address
                        break
                        }
                        }
                return foundAddress
                }


        /**
         * Runs on the thread started by fetchRideDetails and finishes the Task exactly once. A
         * reply with response_code yields a bundle holding only that code, a null reply yields
         * null, and any exception, including a missing cost, fails the Task after being reported
         * to Crashlytics.
         */
        private fun postRideDetailsRequest(
            cityId: Int,
            latLngFrom: LatLng,
            latLngTo: LatLng,
            distance: Double,
            duration: Long,
            taskCompletionSource: TaskCompletionSource<Bundle?>
        ) {
            try {
                val request = JSONObject()
                request.put("city_id", cityId)
                request.put("pickup_lat", latLngFrom.latitude)
                request.put("pickup_lng", latLngFrom.longitude)
                request.put("dropoff_lat", latLngTo.latitude)
                request.put("dropoff_lng", latLngTo.longitude)
                request.put("distance_in_meters", distance)
                request.put("duration_in_seconds", duration)
                val baseUrl = app.styles.ApiClient.baseUrl()
                val response =
                    app.styles.ApiClient.postJson(
                        baseUrl + "cities/" + cityId + "/taxiRides/getTaxiRideDetails",
                        request
                    )

                if (response != null) {
                    val responseCode = if (response.has("response_code")) response.getInt("response_code") else null

                    if (responseCode != null) {
                        // Handle error response
                        taskCompletionSource.trySetResult(bundleOf("response_code" to responseCode))
                    } else {
                        // The zone IDs are stored as whatever JSONObject.get returns and throw if
                        // absent, and getDouble throws when cost is missing or not numeric; either
                        // case goes to trySetException.
                        val bundle = bundleOf(
                            "pickup_zone_id" to response["pickup_zone_id"],
                            "dropoff_zone_id" to response["dropoff_zone_id"],
                            "cost" to response.getDouble("cost")
                        )

                        taskCompletionSource.trySetResult(bundle)
                    }
                } else {
                    taskCompletionSource.trySetResult(null)
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
                taskCompletionSource.trySetException(e)
            }
        }


        /**
         * Sends a ride request built from the first leg of carouselItem and returns the new
         * taxi_ride_id, or null when the reply is an error, lacks the ID, or anything throws
         * inside the dispatcher block.
         */
        suspend fun requestRide(
            cityId: Int,
            carouselItem: SearchResult,
            startFavPlaceAddress: String,
            finishFavPlaceAddress: String,
            applicationContext: Context
        ): Long? {
            val apiUrl = app.styles.ApiClient.baseUrl() + "cities/" + cityId + "/taxiRides/request"
            val json = Json { isLenient = true; ignoreUnknownKeys = true }

            // Runs before the try, so a failure while loading saved places propagates to the
            // caller instead of becoming null.
            val addressFrom = resolveFavPlaceAddress(startFavPlaceAddress, cityId, applicationContext)
            val addressTo = resolveFavPlaceAddress(finishFavPlaceAddress, cityId, applicationContext)

            return withContext(Dispatchers.Default) {
                try {
                    val requestJson = JSONObject().apply {
                        put("city_id", cityId)
                        // Only legs[0] is read; an empty legs list throws
                        // IndexOutOfBoundsException, which the catch turns into null.
                        put("pickup_lat", carouselItem.legs[0].from.lat)
                        put("pickup_lng", carouselItem.legs[0].from.lon)
                        put("ride_encoded_polyline", carouselItem.legs[0].points)
                        put("pickup_address", addressFrom)
                        put("dropoff_address", addressTo)
                        put("dropoff_lat", carouselItem.legs[0].to.lat)
                        put("dropoff_lng", carouselItem.legs[0].to.lon)
                        // Multiplies duration by 1000. Example: 600 becomes 600,000.
                        put("trip_duration", carouselItem.duration * 1000)
                        put("trip_distance", carouselItem.legs[0].distance)
                    }

                    println("json_input = ${requestJson}")

                    val response = app.styles.ApiClient.sendRequest(apiUrl, requestJson, "POST", app.styles.BuildConfig.VERSION_CODE, null)

                    val responseString = response.toString()

                    println("jsonArrayString = ${responseString}")

                    val errorResponse = if (response.has("result")) {
                        // optInt gives 0 when result is not a number, so only a numeric result
                        // from 400 to 599 counts as an error.
                        val result = response.optInt("result")
                        result >= 400 && result < 600
                    } else false

                    if (!errorResponse) {
                        // A successful reply without taxi_ride_id gives null through the safe
                        // calls rather than an exception.
                        json.parseToJsonElement(responseString).jsonObject["taxi_ride_id"]?.jsonPrimitive?.long
                    } else {
                        null
                    }

                } catch (e: Exception) {
                    Log.e(tag, e.localizedMessage ?: "")
                    e.printStackTrace()
                    return@withContext null
                }
            }
        }

        /**
         * Loads the user's saved places only when the cached list is empty, waits for that Task,
         * and then looks the name up. A user with no saved places triggers a new load on every
         * call.
         */
        private suspend fun resolveFavPlaceAddress(
                startFavPlaceAddress: String,
                cityId: Int,
                applicationContext: Context
        ): String {
            if (UalabeeUser.getInstance().favPlaces.isEmpty()) {
                val allFavPlaces = ArrayList<FavPlace>()
                val task = MapsActivity.loadFavPlaceTask(cityId, applicationContext)
                    .addOnCompleteListener { res -> onFavPlacesLoaded(allFavPlaces, res) }
                    .addOnFailureListener { e -> onFavPlacesFailed(e) }
                    .addOnCanceledListener { onFavPlacesCancelled() }
                // Suspends until the load Task completes; a failed or cancelled Task makes await
                // throw.
                task.await()
            }
            return findFavPlaceAddress(startFavPlaceAddress)
        }

        /**
         * Sorts ascending by distanceToStartPointMs using compareValues.
         */
        class MotoTaxiDistanceComparator : Comparator<MotoTaxi> {
            override fun compare(motoTaxi1: MotoTaxi, motoTaxi2: MotoTaxi): Int {
                return compareValues(motoTaxi1.distanceToStartPointMs, motoTaxi2.distanceToStartPointMs)
            }
        }
    }
}

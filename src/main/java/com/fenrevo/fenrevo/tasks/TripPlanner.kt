/*
 * Assembles planner requests and posts each through postForResult, which runs the POST off the
 * calling thread and yields the response's "result" (null for none or a 403). findTripsRequest
 * builds the body that searchRoutes and planTrip both extend with their own keys, and both decode
 * the answer through itineraries and the one shared Json. findTrips and searchRoutes return a
 * Task, while planTrip completes a source the caller owns. findMotoTaxiRide calls RideRepository
 * instead of the planner and builds a one-leg SearchResult locally.
 */
package com.fenrevo.fenrevo.tasks

import android.content.Context
import android.os.Bundle
import com.fenrevo.fenrevo.objects.CommonResult
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Leg
import com.fenrevo.fenrevo.objects.LegPoint
import com.fenrevo.fenrevo.objects.SearchResult
import com.fenrevo.fenrevo.objects.TaxiRideErrorType
import com.fenrevo.fenrevo.objects.Stop
import com.fenrevo.fenrevo.objects.TransportType
import com.fenrevo.fenrevo.objects.TripDetail
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.maps.android.PolyUtil
import app.geo.RideRepository
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject
import kotlin.jvm.internal.Ref

/** The backend's trip planner (`tripPlanner/findTrips`) and the details of planned trips. */
class TripPlanner {
    companion object {

        /**
         * One decoder is shared by every itineraries call, so its settings apply to both
         * searchRoutes and planTrip.
         */
        private val json = Json {
            // The server may send fields that CommonResult does not declare; without this,
            // decoding would throw on them.
            ignoreUnknownKeys = true
            // Accepts relaxed JSON, such as unquoted strings, instead of failing the decode.
            isLenient = true
        }

        /** The itineraries of a `tripPlanner/findTrips` result (empty when there are none). */
        private fun itineraries(result: Any?): ArrayList<CommonResult> {
            // A null result, including the null that postForResult gives for a 403, or a result
            // that is not an object, has no array here, so the list comes back empty.
            val itineraries = (result as? JSONObject)?.optJSONArray("itineraries")
            // Only a non-empty array is re-serialized and decoded. A decode error thrown here
            // fails the caller's continueWith task.
            return if (itineraries == null || itineraries.length() == 0) ArrayList()
            else json.decodeFromString<ArrayList<CommonResult>>(itineraries.toString())
        }

        /**
         * Transport types go as a comma-separated id list, so types with ids 1, 3 and 7 send
         * "1,3,7". Radius goes as a double, and self_search is false in every request built here.
         */
        private fun findTripsRequest(cityId: Int, from: LatLng, to: LatLng, transportTypes: List<TransportType>, locale: String, radius: Float = 500f) =
            JSONObject()
                .put("city_id", cityId)
                .put("lat_from", from.latitude)
                .put("lng_from", from.longitude)
                .put("lat_to", to.latitude)
                .put("lng_to", to.longitude)
                .put("radius", radius.toDouble())
                .put("self_search", false)
                .put("transport_types", transportTypes.joinToString(",") { it.transportTypeId.toString() })
                .put("locale", locale)

        /**
         * Plans trips from [fromPoint] to [toPoint] with the given transport types, leaving (or, with [arriveBy],
         * arriving) at [timestamp] (ms). The Bundle holds the itineraries under "from_to_routes".
         * [walkSpeed] "-1f" and [walkReluctance] -1 leave the planner's defaults; [onlyStop] (and its
         * [fromName]) start the trip at that stop; [radius] (m) is how far the rider walks.
         */
        @JvmStatic
        @JvmOverloads
        fun searchRoutes(
            context: Context, trackId: Int, fromPoint: LatLng, toPoint: LatLng,
            transportationTypesFilter: ArrayList<TransportType>, walkingTransfer: Boolean, maxTransfers: Int,
            walkSpeed: String, cityId: Int, walkReluctance: Float, onlyStop: Stop?, fromName: String?,
            timestamp: Long, arriveBy: Boolean, openedFrom: String, radius: Float = 500f
        ): Task<Bundle> {
            val request = findTripsRequest(
                cityId, fromPoint, toPoint, transportationTypesFilter, context.resources.configuration.locale.language, radius
            )
                .put("track_id", trackId)
                .put("transfer", walkingTransfer)
                .put("max_transfers", maxTransfers)
                .put("walk_speed", walkSpeed)
                .put("walk_reluctance", walkReluctance.toDouble())
                .put("lat_from_station", onlyStop?.stopLat?.toDoubleOrNull())
                .put("lng_from_station", onlyStop?.stopLon?.toDoubleOrNull())
                .put("from_name", fromName)
                .put("arrive_by", arriveBy)
                .put("timestamp", timestamp)
                .put("opened_from", openedFrom)
            // If the POST failed, reading task.result throws and the Bundle task fails with it. A
            // null result still yields a Bundle, holding an empty list.
            return postForResult("tripPlanner/findTrips", request, "TripPlanner").continueWith { task ->
                Bundle().apply { putParcelableArrayList("from_to_routes", itineraries(task.result)) }
            }
        }

        @JvmStatic
        fun findTrips(
            context: Context, trackId: Int, fromPoint: LatLng, toPoint: LatLng,
            transportationTypesFilter: ArrayList<TransportType>, walkingTransfer: Boolean, maxTransfers: Int,
            walkSpeed: String, cityId: Int, walkReluctance: Float, onlyStop: Stop?, fromName: String?,
            timestamp: Long, arriveBy: Boolean, openedFrom: String, radius: Float = 500f
        ): Task<Bundle> = searchRoutes(
            context, trackId, fromPoint, toPoint, transportationTypesFilter, walkingTransfer, maxTransfers, walkSpeed,
            cityId, walkReluctance, onlyStop, fromName, timestamp, arriveBy, openedFrom, radius
        )

        /** The details (route, stops) of each trip shape in [shapes] (`tripPlanner/getTripsDetails`). */
        @JvmStatic
        fun plan(context: Context, cityId: Int, shapes: ArrayList<String>): Task<ArrayList<TripDetail>?> =
            postForResult("tripPlanner/getTripsDetails", JSONObject().put("city_id", cityId).put("shapes", JSONArray(shapes)), "TripPlanner")
                .continueWith { task ->
                    task.result?.let {
                        // The parameterized type makes Gson build TripDetail elements rather than
                        // generic maps. A null result gives a null list, and a failed request
                        // fails the task.
                        Gson().fromJson<ArrayList<TripDetail>>(
                            it.toString(), TypeToken.getParameterized(ArrayList::class.java, TripDetail::class.java).type
                        )
                    }
                }

        /**
         * The city's moto-taxi ride (its third-party transport type) from [from] to [to]: one MOTOTAXI leg at the
         * drivers' 10 km/h with its fare (taxiRides/getTaxiRideDetails), or the coverage error where the ride
         * can't be had from [from]; null where the city offers no moto-taxi or the details can't be had.
         */
        @JvmStatic
        fun findMotoTaxiRide(config: ConfigCiudad, from: LatLng, to: LatLng, fromName: String?, toName: String?): Task<SearchResult?> {
            // If no transport type is marked thirdPartySearch, the method returns an
            // already-completed null task and sends no request.
            val taxi = config.transportTypes.firstOrNull { it.thirdPartySearch } ?: return Tasks.forResult(null)
            val distance = RideRepository.metersBetween(from, to)
            // This one duration value is used for the ride request, the SearchResult and its
            // single leg.
            val duration = RideRepository.durationMsForMeters(distance, 10.0)
            // The details request receives the computed distance and duration, so the fare matches
            // the ride described in the leg.
            return RideRepository.fetchRideDetails(config.cityId, from, to, distance, duration).continueWith { task ->
                val details = if (task.isSuccessful) task.result else null
                // A failed request gives null here, so this task succeeds with null instead of
                // carrying the exception.
                if (details == null) return@continueWith null
                // A single clock reading is shared by the result and its leg, so both start at the
                // same instant.
                val now = System.currentTimeMillis()
                SearchResult().apply {
                    this.duration = duration
                    startTime = now
                    endTime = now + duration * 1000
                    // The leg's polyline encodes only the two endpoints, so it draws one straight
                    // segment. The names in the LegPoints may be null.
                    legs.add(Leg(startTime = now, endTime = endTime, mode = "MOTOTAXI", distance = distance, duration = duration,
                        transportTypeId = taxi.transportTypeId, points = PolyUtil.encode(listOf(from, to)),
                        from = LegPoint(fromName, from.latitude, from.longitude), to = LegPoint(toName, to.latitude, to.longitude)))
                    // A response_code key in the details marks the coverage error, and then no
                    // fare is set. Otherwise cost is scaled by 100, so a cost of 12.5 becomes
                    // 1250.0. The coin symbol is null when the config has no country.
                    if (details.containsKey("response_code")) error = TaxiRideErrorType.PICKUP_OUTSIDE_THE_COVERAGE_AREA
                    else fare = SearchResult.Fare(details.getDouble("cost") * 100, config.country?.coinSymbol, 2)
                }
            }
        }

        /**
         * Plans trips from [origin] to [destination] in [cityConfig] on [travelDate] at [travelTime] with
         * [travelMode] and completes [taskCompletionSource] with at most [maxResults] itineraries (an exception
         * on failure).
         */
        @JvmStatic
        fun planTrip(
            cityConfig: ConfigCiudad, origin: LatLng, destination: LatLng, context: Context, maxResults: Int,
            maxWalkDistance: Double, departureTime: String, taskCompletionSource: TaskCompletionSource<Any?>,
            adsTiming: Ref.ObjectRef<JSONArray?>, travelDate: String, travelTime: String, travelMode: String,
            searchResult: SearchResult
        ) {
            // Here the request uses every transport type of the city and the default 500 m radius.
            val request = findTripsRequest(
                cityConfig.cityId, origin, destination, cityConfig.transportTypes,
                context.resources.configuration.locale.language
            )
                .put("max_walk_distance", maxWalkDistance)
                .put("departure_time", departureTime)
                .put("date", travelDate)
                .put("time", travelTime)
                .put("mode", travelMode)
            // The result goes into the caller's source from a listener rather than as a returned
            // task.
            postForResult("tripPlanner/findTrips", request, "TripPlanner").addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // trySetResult does nothing if the source is already complete, where setResult
                    // would throw. take keeps the first maxResults in server order: 5 itineraries
                    // with maxResults 3 give the first 3, and maxResults 0 gives an empty list.
                    taskCompletionSource.trySetResult(ArrayList(itineraries(task.result).take(maxResults)))
                } else {
                    // A cancelled task is unsuccessful but has no exception, so the fallback
                    // exception keeps the source from being completed with null.
                    taskCompletionSource.trySetException(task.exception ?: Exception("tripPlanner/findTrips failed"))
                }
            }
        }
    }
}

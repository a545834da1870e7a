/*
 * Fetches realtime arrivals, vehicle positions and trip updates, and turns them into Bundles and
 * display strings. fetchArrivals uses either the city's own realtime API through ArrivalsTask or
 * the backend's stops/getArrivals, and stores the full list per stop in arrivalsByStop.
 * getNextTrips reads only that cache, so it returns something only after a fetch for the same
 * stop. The nested task classes make network calls inside CoroutineScope extension functions,
 * which the companion reaches through with(...) and coroutineScope. Most failures are reported or
 * printed and then become null.
 */
package app.util

import android.os.Bundle
import androidx.core.os.bundleOf
import app.styles.ApiClient
import app.styles.BuildConfig
import com.facebook.FacebookSdk
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.CommonResult
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.GpsArrival
import com.fenrevo.fenrevo.objects.Leg
import com.fenrevo.fenrevo.objects.StopArrival
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Locale
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date
import java.util.GregorianCalendar

open class RealtimeRepository {
    companion object {
        /** The arrivals last fetched per stop (bundles: routeId, arrivalTime, isRealtime, transportDistance, nextArrivals). */
        private val arrivalsByStop = HashMap<String, ArrayList<Bundle>>()

        /** Clock times of arrivals ("HH:mm"). */
        @JvmStatic
        fun timeFormat() = SimpleDateFormat("HH:mm", Locale.getDefault())

        /**
         * Formats epoch milliseconds in the device's time zone. For example, an instant at 14:05
         * local time gives "14:05". timeFormat builds a new SimpleDateFormat on each call, so no
         * formatter instance is shared between threads.
         */
        @JvmStatic
        fun formatArrivalTime(ms: Long): String = timeFormat().format(Date(ms))

        /**
         * Skips walking legs. The result is null when the itinerary has no legs or only walking
         * ones.
         */
        private fun firstTransitLeg(result: CommonResult): Leg? = result.secondaryLegs.firstOrNull { it.mode != "WALK" }

        /** The realtime text of the itinerary's first vehicle, or null when it has none. */
        @JvmStatic
        fun getRealtimeText(result: CommonResult): String? {
            val leg = firstTransitLeg(result) ?: return null
            if (!leg.isRealtime) return null
            // An empty realtimeText falls back to realtimeArrival. When both are null or empty,
            // the result is null.
            return leg.realtimeText?.takeIf { it.isNotEmpty() } ?: leg.realtimeArrival?.takeIf { it.isNotEmpty() }
        }

        /** The later departures of the itinerary's first line at its boarding stop ("HH:mm, HH:mm"), from the arrivals last fetched; null when none are known. */
        @JvmStatic
        fun getNextTrips(result: CommonResult): String? {
            val leg = firstTransitLeg(result) ?: return null
            // Reads the cache filled by fetchArrivals and takes the first bundle of the leg's
            // route at its boarding stop.
            val arrival = arrivalsByStop[leg.from.stopId]?.firstOrNull { it.getString("routeId") == leg.routeId } ?: return null
            // The first entry is dropped as the arrival already shown, and only future times
            // remain. For example, [10:00, 10:12, 10:24] at 10:15 becomes [10:24], which gives
            // "10:24". Bundles from ArrivalsTask carry no "nextArrivals", so for them getLongArray
            // yields null and this returns null.
            val next = arrival.getLongArray("nextArrivals")?.drop(1)?.filter { it > System.currentTimeMillis() } ?: return null
            return if (next.isEmpty()) null else next.joinToString(", ") { formatArrivalTime(it) }
        }

        /** The itinerary's arrival times are up to date. */
        @JvmStatic
        fun updateResult(result: CommonResult) {
            // Only clears the updating flag; the times themselves are not changed here.
            result.updatingArrivalTime = false
        }

        /**
         * The coming arrivals at [stopId] (of [routeId] only, when given): from the city's own realtime
         * API where the city has one, else from the backend's stops/getArrivals. Kept for [getNextTrips].
         */
        @JvmStatic
        suspend fun fetchArrivals(config: ConfigCiudad, stopId: String?, transportTypeId: Int, routeId: String?): ArrayList<Bundle>? {
            // Without a stop, nothing is fetched or cached.
            if (stopId == null) return null
            val arrivals = if (config.conf.realtimeArrivalsEnabled) {
                // with() brings ArrivalsTask's extension invoke into scope, and coroutineScope
                // supplies the CoroutineScope receiver it needs.
                with(ArrivalsTask(stopId)) { coroutineScope { invoke() } }
            } else {
                withContext(Dispatchers.IO) {
                    try {
                        val body = JSONObject().put("city_id", config.cityId).put("stop_id", stopId)
                        val json = ApiClient.requestJson(ApiClient.getBaseUrl() + "stops/getArrivals", body, "POST", BuildConfig.VERSION_CODE, null)
                        // A response without a "result" array parses as "[]". The empty list that
                        // results is still cached, unlike a null.
                        val list: List<StopArrival> = Gson().fromJson(json?.optJSONArray("result")?.toString() ?: "[]", object : TypeToken<List<StopArrival>>() {}.type)
                        ArrayList(list.map {
                            // Realtime values are read as millisecond offsets from now and turned
                            // into absolute times. For example, [60000] at time T becomes [T +
                            // 60000]. When there are none, the scheduled arrivals are used
                            // unchanged.
                            val next = it.nextRealtimeArrivals.map { ms -> System.currentTimeMillis() + ms }.ifEmpty { it.nextScheduledArrivals }
                            bundleOf(
                                "routeId" to it.trip.route?.routeId, "arrivalTime" to it.arrivalTime, "isRealtime" to it.isRealtime,
                                "transportDistance" to it.busDistance.toInt(), "nextArrivals" to next.toLongArray()
                            )
                        })
                    } catch (e: Exception) {
                        FirebaseCrashlytics.getInstance().recordException(e)
                        // Any failure yields null, so the call returns null and leaves the cached
                        // list for this stop as it was.
                        null
                    }
                }
            } ?: return null
            // The unfiltered list replaces any earlier one for this stop, so getNextTrips can find
            // every route at the stop, not only [routeId].
            synchronized(arrivalsByStop) { arrivalsByStop[stopId] = arrivals }
            // Filtering by route affects only what is returned.
            return if (routeId == null) arrivals else ArrayList(arrivals.filter { it.getString("routeId") == routeId })
        }

        /** The arrival of [leg]'s line among [arrivals], with the leg's vehicle positions, as restoreLeg reads it; null when the line is not there. */
        @JvmStatic
        fun buildArrivalBundle(config: ConfigCiudad, leg: Leg, arrivals: ArrayList<Bundle>?): Bundle? {
            // A bundle matches when its routeId equals either the leg's routeId or its route.
            val arrival = arrivals?.firstOrNull { it.getString("routeId") == leg.routeId || it.getString("routeId") == leg.route } ?: return null
            // The Bundle copy constructor copies the mappings, so the bundle held in the cache
            // gains no GPS keys.
            return Bundle(arrival).apply {
                putParcelableArrayList("gpsArrivals", leg.gpsArrivals)
                putLong("timestampGps", leg.timestampGps)
            }
        }

        /** The positions of [routeId]'s vehicles going [directionId] (the realtime feed). */
        @JvmStatic
        suspend fun fetchGpsArrivals(cityId: Int, routeId: String, directionId: Int): ArrayList<GpsArrival> {
            val json = withContext(Dispatchers.IO) { with(VehiclePositionsTask(cityId, routeId, directionId)) { coroutineScope { invoke() } } }
            // A missing result array or a null parse both end as an empty list, never null.
            val list: List<GpsArrival>? = Gson().fromJson(json?.optJSONArray("result")?.toString() ?: "[]", object : TypeToken<List<GpsArrival>>() {}.type)
            return ArrayList(list ?: emptyList())
        }

        /** The realtime trip updates at [stopId] (the realtime feed). */
        @JvmStatic
        suspend fun fetchStopTrips(cityId: Int, stopId: String): JSONArray? =
            withContext(Dispatchers.IO) { with(TripUpdatesTask(cityId, stopId)) { coroutineScope { invoke() } } }

        /** The trip updates of [routeId] among [response], as {"response": their JSON}; null when the line has none. */
        @JvmStatic
        fun findTripBundle(response: JSONArray?, routeId: String, directionId: Int?): Bundle? {
            if (response == null) return null
            val matches = JSONArray()
            for (i in 0 until response.length()) {
                val item = response.optJSONObject(i) ?: continue
                // directionId is compared as text. optString also renders a numeric JSON value as
                // text, so 1 matches both 1 and "1". A null directionId accepts every direction.
                if (item.optString("routeId") == routeId && (directionId == null || item.optString("directionId") == directionId.toString())) matches.put(item)
            }
            // The matching items are passed on as one serialized JSON array string.
            return if (matches.length() == 0) null else bundleOf("response" to matches.toString())
        }
    }

    /**
     * Reads the next arrivals at a stop from the city's transport API. It keeps only realtime
     * entries, groups them by variant and reduces each group to its earliest arrival, with the
     * result null when nothing is usable.
     */
    class ArrivalsTask(private val stopId: String?) {
        suspend fun CoroutineScope.invoke(): ArrayList<Bundle>? {
            // get arrival times for the stop
            val results = ArrayList<Bundle>()
            val url = "https://api.montevideo.gub.uy/transporteRest/siguientesParada/" + stopId
            println("url = $url")
            var arrivalsJson: JSONArray? = null
            try {
                val mensajeResponse = ApiClient.fetchString(url)
                // A body containing "mensaje" is treated as an error object. It is logged, and the
                // call returns null.
                if (mensajeResponse != null && mensajeResponse.contains("mensaje")) {
                    val json = JSONObject(mensajeResponse)
                    println("MontevideoTransporteRestTask - mensaje error = [" + json.getString("mensaje") + "]")
                    return null
                } else {
                    if (mensajeResponse?.contains("No existe") == true) {
                        println("MontevideoTransporteRestTask - error = [$mensajeResponse]")
                        return null
                    }
                }
                // A body that is not a JSON array throws here. The catch leaves arrivalsJson null, so the
                // call returns null.
                arrivalsJson = JSONArray(mensajeResponse)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            }
            // arrivalsJson stays null after any failure above, so this block is skipped and the
            // empty results give null.
            if (arrivalsJson != null) {
                try {
                    // group by route
                    val entriesByVariant = HashMap<String, ArrayList<JSONObject>>()
                    for (i in 0 until arrivalsJson.length()) {
                        val route = arrivalsJson.getJSONObject(i)
                        // Only entries flagged "real" are kept; each one is grouped under its
                        // "variante" value.
                        if (route.getBoolean("real")) {
                            val variantEntries = entriesByVariant[route.getString("variante")] ?: ArrayList()
                            variantEntries.add(route)
                            entriesByVariant[route.getString("variante")] = variantEntries
                        }
                    }

                    // for each route, sort by arrival time and keep only the first arrival
                    for ((key, value) in entriesByVariant) {
                        if (value.isNotEmpty()) {
                            // Sorting by "time" in ascending order puts the earliest arrival at
                            // index 0.
                            value.sortWith { first, second -> first.getLong("time").compareTo(second.getLong("time")) }
                            val arrivalTime = Date(value[0].getLong("time"))
                            val nextBusTimeCalendar = GregorianCalendar(arrivalTime.year, arrivalTime.month, arrivalTime.date, arrivalTime.hours, arrivalTime.minutes, arrivalTime.seconds)
                            var validLineName = key
                            if (validLineName.contains("-")) {
                                // Only the second dash-separated part is kept. For example,
                                // "7-185" becomes "185".
                                validLineName = validLineName.split(Regex("-")).toTypedArray()[1]
                            }
                            // These bundles have no "nextArrivals" or "transportDistance".
                            // "arrivalTime" is already an "HH:mm" string, and "rampa" copies
                            // "accesibilidad".
                            results.add(bundleOf(
                                    "routeId" to validLineName,
                                    "arrivalTime" to RealtimeRepository.timeFormat().format(nextBusTimeCalendar.time),
                                    "isRealtime" to true,
                                    "rampa" to value[0].getBoolean("accesibilidad")
                            ))
                        }
                    }
                } catch (e: Exception) {
                    // A malformed entry ends the loop, but bundles added before it are still
                    // returned.
                    FirebaseCrashlytics.getInstance().recordException(e)
                    e.printStackTrace()
                }
            }
            // An empty result becomes null, so fetchArrivals neither caches it nor returns it.
            return if (results.isEmpty()) null else results
        }
    }

    /**
     * Posts city, route and direction to the realtime feed on a subdomain of BASE_DOMAIN and
     * returns the whole response object. Any exception is only printed and yields null.
     */
    class VehiclePositionsTask(private val cityId: Int, private val routeId: String, private val directionId: Int) {
        suspend fun CoroutineScope.invoke(): JSONObject? {
            var json: JSONObject? = null
            try {
                // The application context comes from FacebookSdk. If this fails, the catch below
                // leaves json null.
                var baseUrl = FacebookSdk.getApplicationContext().getString(R.string.BASE_DOMAIN)
                val url = "https://feed.$baseUrl/realtimeFeed/vehiclePositionsByRoute"
                println("url = $url")
                val data = JSONObject()
                data.put("city_id", cityId)
                data.put("route_id", routeId)
                data.put("direction_id", directionId)
                json = ApiClient.requestJson(url, data, "POST", BuildConfig.VERSION_CODE, null)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return json
        }
    }

    class TripUpdatesTask(private val cityId: Int, private val stopId: String) {
        /**
         * Posts city and stop to the trip-updates endpoint and returns its "result" array. A
         * result of "403", a failure, or a result that is not an array each give null.
         */
        suspend fun CoroutineScope.invoke(): JSONArray? {
            val url = "https://feed.transit.example/" + "realtimeFeed/tripUpdates"
            println("url = $url")
            var json: JSONArray? = null
            try {
                val data = JSONObject()
                    data.put("city_id", cityId)
                data.put("stop_id", stopId)
                val response = ApiClient.requestJson(url, data, "POST", BuildConfig.VERSION_CODE, null)
                // A "result" whose text is "403" is treated as a refusal and yields null at once.
                if (response != null && response.has("result") && response.get("result").toString() == "403") {
                    return null
                }
                // When response is null, the !! throws. The catch then records the exception and
                // leaves json null.
                json = response!!.optJSONArray("result")
                println("realtimeFeed/tripUpdates - json: $response")
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            }
            return json
        }
    }
}

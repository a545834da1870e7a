package app.util

import android.os.Bundle
import androidx.core.os.bundleOf
import app.styles.ApiClient
import app.styles.BuildConfig
import com.facebook.FacebookSdk
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date
import java.util.GregorianCalendar

open class RealtimeRepository {
    class ArrivalsTask(private val stopId: String?) {
        suspend fun CoroutineScope.invoke(): ArrayList<Bundle>? {
            // get arrival times for the stop
            val results = ArrayList<Bundle>()
            // The stop id is appended raw, so a null stop id becomes the literal text "null" in
            // the path.
            val url = "https://api.montevideo.gub.uy/transporteRest/siguientesParada/" + stopId
            println("url = $url")
            var jsonU: JSONArray? = null
            try {
                val mensajeResponse = ApiClient.fetchString(url)
                // Any body containing "mensaje", even inside a valid array, is treated as an error
                // object and yields null.
                if (mensajeResponse != null && mensajeResponse.contains("mensaje")) {
                    val json = JSONObject(mensajeResponse)
                    println("MontevideoTransporteRestTask - mensaje error = [" + json.getString("mensaje") + "]")
                    return null
                } else {
                    // Only checked when "mensaje" is absent; a "No existe" reply means the stop is
                    // unknown.
                    if (mensajeResponse?.contains("No existe") == true) {
                        println("MontevideoTransporteRestTask - error = [$mensajeResponse]")
                        return null
                    }
                }
                // A body that is not a JSON array throws here. The catch leaves jsonU null, so the
                // call returns null.
                jsonU = JSONArray(mensajeResponse)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            }
            if (jsonU != null) {
                try {
                    // group by route
                    val jsonRoute = HashMap<String, ArrayList<JSONObject>>()
                    for (ia in 0 until jsonU.length()) {
                        val route = jsonU.getJSONObject(ia)
                        // Only real-time entries are kept; scheduled ones are dropped.
                        if (route.getBoolean("real")) {
                            // Entries are grouped by "variante", so each variant yields at most
                            // one bundle.
                            val jsonV = jsonRoute[route.getString("variante")] ?: ArrayList()
                            jsonV.add(route)
                            jsonRoute[route.getString("variante")] = jsonV
                        }
                    }

                    // for each route, sort by arrival time and keep only the first arrival
                    for ((key, value) in jsonRoute) {
                        if (value.isNotEmpty()) {
                            // Sorting ascending by epoch-millisecond "time" puts the soonest
                            // arrival at index 0.
                            value.sortWith { first, second -> first.getLong("time").compareTo(second.getLong("time")) }
                            val arrivalTime = Date(value[0].getLong("time"))
                            val nextBusTimeCalendar = GregorianCalendar(arrivalTime.year, arrivalTime.month, arrivalTime.date, arrivalTime.hours, arrivalTime.minutes, arrivalTime.seconds)
                            var validLineName = key
                            if (validLineName.contains("-")) {
                                // Keeps the second dash-separated segment, e.g. "x-y-z" becomes
                                // "y".
                                validLineName = validLineName.split(Regex("-")).toTypedArray()[1]
                            }
                            results.add(bundleOf(
                                    "routeId" to validLineName,
                                    "arrivalTime" to RealtimeRepository.timeFormat().format(nextBusTimeCalendar.time),
                                    "isRealtime" to true,
                                    "rampa" to value[0].getBoolean("accesibilidad")
                            ))
                        }
                    }
                } catch (e: Exception) {
                    // A bad entry stops the loop, but bundles already added are still returned.
                    FirebaseCrashlytics.getInstance().recordException(e)
                    e.printStackTrace()
                }
            }
            // Callers get null both on failure and when no real-time arrival exists.
            return if (results.isEmpty()) null else results
        }
    }

    class VehiclePositionsTask(private val cityId: Int, private val routeId: String, private val directionId: Int) {
        suspend fun CoroutineScope.invoke(): JSONObject? {
            var json: JSONObject? = null
            try {
                // The host comes from the BASE_DOMAIN string resource and is prefixed with
                // "feed.".
                var baseUrl = FacebookSdk.getApplicationContext().getString(R.string.BASE_DOMAIN)
                val url = "https://feed.$baseUrl/realtimeFeed/vehiclePositionsByRoute"
                println("url = $url")
                val data = JSONObject()
                data.put("city_id", cityId)
                data.put("route_id", routeId)
                data.put("direction_id", directionId)
                json = ApiClient.requestJson(url, data, "POST", BuildConfig.VERSION_CODE, null)
            } catch (e: Exception) {
                // Any failure is only printed, not reported, and the task returns null.
                e.printStackTrace()
            }
            return json
        }
    }

    class TripUpdatesTask(private val cityId: Int, private val stopId: String) {
        suspend fun CoroutineScope.invoke(): JSONArray? {
            val url = "https://feed.transit.example/" + "realtimeFeed/tripUpdates"
            println("url = $url")
            var json: JSONArray? = null
            try {
                val data = JSONObject()
                    data.put("city_id", cityId)
                data.put("stop_id", stopId)
                val jsonO = ApiClient.requestJson(url, data, "POST", BuildConfig.VERSION_CODE, null)
                // A "result" of 403, as a number or a string, returns null before any array is
                // read.
                if (jsonO != null && jsonO.has("result") && jsonO.get("result").toString() == "403") {
                    return null
                }
                // A null response throws here and is caught, giving null. A missing or non-array
                // "result" also gives null.
                json = jsonO!!.optJSONArray("result")
                println("realtimeFeed/tripUpdates - json: $jsonO")
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            }
            return json
        }
    }
}

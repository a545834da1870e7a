package com.fenrevo.fenrevo.tasks

import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Frequency
import com.fenrevo.fenrevo.objects.Route
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private fun routeRequest(cityId: Int, routeId: String?) =
    postForResult("routes/getRoute", JSONObject().put("city_id", cityId).put("route_id", routeId))

/** Route [routeId] of city [cityId] (null when the server does not know it). */
fun getRoute(cityId: Int, routeId: String?): Task<Route?> =
    routeRequest(cityId, routeId).continueWith { task ->
        task.result?.let { Gson().fromJson(it.toString(), Route::class.java) }
    }

fun fetchRoute(cityId: Int, routeId: String?): Task<Route?> = getRoute(cityId, routeId)

/** The route's JSON with its trips and agency (the server's "result"), fetched off the main thread. */
suspend fun fetchRoute(config: ConfigCiudad, routeId: String?): Any? = withContext(Dispatchers.IO) {
    Tasks.await(routeRequest(config.cityId, routeId))
}

suspend fun loadRoutes(config: ConfigCiudad, routeId: String?): Any? = fetchRoute(config, routeId)

/** The frequencies of one direction (shape) of a route. */
fun getFrequencies(config: ConfigCiudad, routeId: String?, shapeId: String?, directionId: Int): Task<ArrayList<Frequency>> =
    postForResult(
        "routes/getFrequencies",
        JSONObject().put("city_id", config.cityId).put("route_id", routeId).put("shape_id", shapeId)
            .put("direction_id", directionId)
    ).continueWith { task ->
        task.result?.let {
            Gson().fromJson<ArrayList<Frequency>>(
                it.toString(), TypeToken.getParameterized(ArrayList::class.java, Frequency::class.java).type
            )
        }
    }

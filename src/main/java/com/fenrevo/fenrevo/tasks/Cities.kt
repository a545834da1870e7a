package com.fenrevo.fenrevo.tasks

import android.content.Context
import android.util.Log
import app.styles.ApiClient
import app.styles.BuildConfig
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONObject
import java.lang.reflect.Type
import java.util.concurrent.Executors

/** The Gson type of a city configuration (the cached "last-city-config-v1" and the server's answer). */
@JvmField
val configCiudadType: Type = object : TypeToken<ConfigCiudad>() {}.type
val cityConfigType: Type = configCiudadType
val configType: Type = configCiudadType

internal val taskExecutor = Executors.newCachedThreadPool()

/** POSTs [body] to the backend's [path] off the calling thread; the task's result is the response's "result". */
internal fun postForResult(path: String, body: JSONObject, tag: String = "tasks"): Task<Any?> {
    val tcs = TaskCompletionSource<Any?>()
    taskExecutor.execute {
        try {
            val response = ApiClient.request(ApiClient.getBaseUrl() + path, body, "POST", BuildConfig.VERSION_CODE, null)
            // A refused call (403) answers no result.
            val result = response?.opt("result")
            tcs.setResult(if (result == null || result == JSONObject.NULL || result.toString() == "403") null else result)
        } catch (e: Exception) {
            Log.e(tag, "$path: $e")
            FirebaseCrashlytics.getInstance().recordException(e)
            tcs.setException(e)
        }
    }
    return tcs.task
}

/** The configuration of city [cityId] (null when the server has none). */
fun fetchCityConfig(context: Context?, cityId: Int): Task<ConfigCiudad?> =
    postForResult("cities/getConfig", JSONObject().put("city_id", cityId)).continueWith { task ->
        task.result?.let { Gson().fromJson<ConfigCiudad>(it.toString(), configCiudadType) }
    }

fun loadCityConfig(context: Context?, cityId: Int): Task<ConfigCiudad?> = fetchCityConfig(context, cityId)

/**
 * The configuration of the city that covers [latLng] (a city id not above 0 when none does). [params] (what else is known of
 * the place, e.g. country, region_name, city) go along with the point; a failure is logged under [tag].
 */
fun fetchCityByLocation(latLng: LatLng, context: Context?, tag: String, params: JSONObject?): Task<ConfigCiudad?> {
    val body = JSONObject(params?.toString() ?: "{}")
    body.put("lat", latLng.latitude)
    body.put("lng", latLng.longitude)
    return postForResult("cities/getByLatLng", body, tag).continueWith { task ->
        task.result?.let { Gson().fromJson<ConfigCiudad>(it.toString(), configCiudadType) }
    }
}

fun getCityByLocation(latLng: LatLng, context: Context?, tag: String, params: JSONObject?) =
    fetchCityByLocation(latLng, context, tag, params)

fun fetchCityConfigForLocation(latLng: LatLng, context: Context?, tag: String, params: JSONObject?) =
    fetchCityByLocation(latLng, context, tag, params)

/** The city's map data value for [config] (a number; null when the server has none). */
fun fetchCityData(config: ConfigCiudad?): Task<Float?> =
    postForResult("cities/getData", JSONObject().put("city_id", config?.cityId ?: -1)).continueWith { task ->
        (task.result as? Number)?.toFloat()
    }

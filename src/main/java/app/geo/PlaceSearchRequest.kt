/*
 * Geocodes a free-text search into a single LatLng for the map. searchPlace starts a plain Thread
 * for the worker and returns the task at once. The worker builds a GET URL against either the
 * app's places API or, for one country id, the public Photon service, and fetches it with OkHttp
 * through Firebase Performance. It reads the first GeoJSON feature and completes the task with its
 * LatLng, or with null when there are no features or any step throws.
 */
package app.geo

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.ConfigCiudad
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Performs the place-search network lookup (Photon or the app's own places API) that resolves
 * a search query into coordinates for the map.
 */
object PlaceSearchRequest {

    /**
     * Performs the place-search lookup off the main thread and returns the resolved
     * coordinates (or null) through the returned [Task].
     */
    fun searchPlace(ciudad: ConfigCiudad?, query: String?, context: Context): Task<Any> {
        val taskCompletionSource = TaskCompletionSource<Any>()
        Thread { runPlaceSearch(context, ciudad, query, taskCompletionSource) }.start()
        return taskCompletionSource.task
    }

    /**
     * Background worker for [searchPlace].
     */
    private fun runPlaceSearch(
        context: Context,
        ciudad: ConfigCiudad?,
        query: String?,
        taskCompletionSource: TaskCompletionSource<Any>
    ) {
        try {
            val httpClient = OkHttpClient()

            // The host is read from the host_uat string resource, so the places API address
            // follows the build's resources.
            val urlBaseApiUrl = "https://places." + context.getString(R.string.host_uat) + "/api"
            val httpUrl: HttpUrl? = urlBaseApiUrl.toHttpUrlOrNull()
            var urlBaseBuilder: HttpUrl.Builder? = httpUrl?.newBuilder()

            // For country id 4 the builder is replaced by one for Photon, so lang is added only
            // for the app's own API; every parameter below goes to whichever base was chosen.
            if (ciudad?.country?.id == 4) {
                val urlPhotonApiUrl = "https://photon.komoot.io/api"
                val photonUrl: HttpUrl? = urlPhotonApiUrl.toHttpUrlOrNull()
                urlBaseBuilder = photonUrl?.newBuilder()
            } else {
                urlBaseBuilder?.addQueryParameter("lang", "es")
            }

            // The city name is appended to narrow the search, e.g. query "Centro" in city
            // "Springfield" sends q=Centro, Springfield; the map center goes out as lat and lon,
            // and limit 1 asks for a single feature.
            urlBaseBuilder?.addQueryParameter("q", query + ", " + ciudad?.cityName)
            urlBaseBuilder?.addQueryParameter("lat", ciudad?.mapConf?.mapCenterLat.toString())
            urlBaseBuilder?.addQueryParameter("lon", ciudad?.mapConf?.mapCenterLng.toString())
            urlBaseBuilder?.addQueryParameter("location_bias_scale", "2")
            urlBaseBuilder?.addQueryParameter("limit", "1")

            val url = urlBaseBuilder?.build().toString()

            val request = Request.Builder()
                .url(url)
                .build()

            val response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request)).body

            // A missing body becomes the empty object, which has no features key, so getJSONArray
            // throws and the catch completes the task with null.
            val resultData = response?.string() ?: "{}"
            val resultJsonObject = JSONObject(resultData)
            val features = resultJsonObject.getJSONArray("features")

            if (features.length() > 0) {
                val firstResultCoordinates = features.getJSONObject(0)
                    .getJSONObject("geometry")
                    .getJSONArray("coordinates")
                // GeoJSON stores a position as longitude then latitude, hence index 1 for lat and
                // index 0 for lon; e.g. [-58.4, -34.6] gives LatLng(-34.6, -58.4).
                val lat = firstResultCoordinates.getDouble(1)
                val lon = firstResultCoordinates.getDouble(0)
                taskCompletionSource.trySetResult(LatLng(lat, lon))
            } else {
                // No results
                taskCompletionSource.trySetResult(null)
            }

        } catch (e: Exception) {
            e.printStackTrace()
            // Every failure, from URL building to JSON parsing, ends here with a null result, so
            // the task never fails.
            taskCompletionSource.trySetResult(null)
        }
    }
}

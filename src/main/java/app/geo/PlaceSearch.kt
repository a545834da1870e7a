/*
 * Looks up the single best autosuggest match for a typed address, biased toward the city's map
 * centre within a circle that reaches the map's north-east corner, on a background thread. When
 * the biasing flag is false no request is made and the task resolves to null. A response with
 * results resolves the task to its first result object. An empty result list shows a short toast
 * naming the city on the main thread and resolves to null, and any exception also resolves to
 * null. The circle's radius comes from getDistance below.
 */
package app.geo

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import android.location.Location
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.ConfigCiudad
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

object PlaceSearch {

	@JvmStatic
	fun searchPlaces(
		ciudad: ConfigCiudad?,
		strAddress: String?,
		mCompleteBiasingCall: Boolean,
		context: Context
	): Task<JSONObject?> {

		val taskCompletionSource = TaskCompletionSource<JSONObject?>()
		var result: JSONObject? = null
		Thread {
			try {
				if (mCompleteBiasingCall) {
					val client = OkHttpClient()
					val httpBuilder =
						"https://places.api.here.com/places/v1/autosuggest".toHttpUrlOrNull()?.newBuilder()
					httpBuilder?.addQueryParameter("q", strAddress)
					httpBuilder?.addQueryParameter(
						"at",
						ciudad?.mapConf?.mapCenterLat.toString() + "," + ciudad?.mapConf?.mapCenterLng
					)
					val mapCenter =
						ciudad?.mapConf?.let { LatLng(it.mapCenterLat, it.mapCenterLng) }
					val mapNortheast =
						ciudad?.mapConf?.let { LatLng(it.mapNortheastLat, it.mapNortheastLng) }
					// The radius is the straight-line span from the centre to the north-east
					// corner, so a larger configured map widens the search; a corner 5000 m away
					// gives an "in" value of "lat,lng;r=5000.0", and a missing map config gives 0.
					val radius = getDistance(mapCenter, mapNortheast)
					httpBuilder?.addQueryParameter(
						"in",
						ciudad?.mapConf?.let { it.mapCenterLat.toString() + "," + it.mapCenterLng + ";r=" + radius }
					)
					httpBuilder?.addQueryParameter(
						"app_id",
						context.getString(R.string.here_app_id)
					)
					httpBuilder?.addQueryParameter(
						"app_code",
						context.getString(R.string.here_app_code)
					)
					// A size of one asks for a single suggestion, which matches the single object
					// the task resolves to.
					httpBuilder?.addQueryParameter("size", "1")
					val httpUrl = httpBuilder?.build().toString()
					val request: Request = Request.Builder()
						.url(httpUrl)
						.build()
					val response: Response =
						FirebasePerfOkHttpClient.execute(client.newCall(request))
					// A missing body is read as an empty object; getJSONArray("results") then
					// throws, and the catch resolves the task to null.
					val responseString: String = response.body?.string() ?: "{}"
					val jSearch = JSONObject(responseString)
					result = jSearch
					val jsonArray = jSearch.getJSONArray("results")
					if (jsonArray != null && jsonArray.length() > 0) {
						taskCompletionSource.trySetResult(jsonArray.getJSONObject(0))
					} else {
						// Toasts need a looper, so show it on the main thread
						Handler(Looper.getMainLooper()).post {
							Toast.makeText(
								context,
								context.getString(R.string.no_results_for_in_city, ciudad?.cityName),
								Toast.LENGTH_SHORT
							).show()
						}
						taskCompletionSource.trySetResult(null)
					}
				} else {
					taskCompletionSource.trySetResult(null)
				}
			} catch (e: Exception) {
				e.printStackTrace()
				taskCompletionSource.trySetResult(null)
			}
		}.start()

		return taskCompletionSource.task
	}

	/** Straight-line distance in metres between two points (0 when either is missing). */
	private fun getDistance(from: LatLng?, to: LatLng?): Float {
		if (from == null || to == null) return 0f
		// Location.distanceBetween writes the distance into the first slot, and that slot is the
		// only one this method reads.
		val results = FloatArray(1)
		Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results)
		return results[0]
	}
}

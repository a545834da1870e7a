/*
 * Fetches nearby stops, and optionally connection heartbeats, for a point and zoom level on a new
 * background thread, and hands the outcome back through a Play Services Task. Both requests send
 * one shared body built from the city id, the coordinates and the zoom. The task resolves to null
 * when either response has "403" as its result, or when any exception is raised. Otherwise it
 * resolves to a two-slot array: the first slot holds the parsed stop list and the second the raw
 * heartbeat JSONArray, and each stays null when its array is absent or empty.
 */
package app.geo

import app.styles.ApiClient
import app.styles.BuildConfig
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Stop
import org.json.JSONObject
import java.util.ArrayList

object NearbyStopsLoader {

	@Suppress("UNCHECKED_CAST")
	@JvmStatic
	fun findNearbyStops(
		location: LatLng,
		zoom: Float,
		configCiudad: ConfigCiudad,
		executeBackgroundFunctions: Boolean
	): Task<Array<Any?>?> {
		// Slot 0 receives an ArrayList of Stop and slot 1 a JSONArray, so callers must cast each
		// slot themselves.
		val result: Array<Any?> = arrayOfNulls(2)
		val data = JSONObject()
		val taskCompletionSource = TaskCompletionSource<Array<Any?>?>()

		Thread {
			try {
				val post = JSONObject()
				post.put("city_id", configCiudad.cityId)
				post.put("lat", location.latitude)
				post.put("lng", location.longitude)
				post.put("zoom", zoom)
				val urlStops = ApiClient.getBaseUrl() + "stops/getNearby"
				val urlHeartbeats = ApiClient.getBaseUrl() + "users/getConnectionHeartbeats"
				val stopsResponse = ApiClient.request(
					urlStops, post, "POST", BuildConfig.VERSION_CODE, null
				)
				// A "403" stop result ends the work before the heartbeat call, and the task
				// resolves to null rather than to a partly filled array.
				if (null != stopsResponse && "403" == stopsResponse["result"].toString()) {
					taskCompletionSource.trySetResult(null)
					return@Thread
				}

				if (executeBackgroundFunctions) {
					val heartbeatsResponse = ApiClient.request(
						urlHeartbeats, post, "POST", -1, null
					)
					if (null != heartbeatsResponse && "403" == heartbeatsResponse["result"].toString()) {
						taskCompletionSource.trySetResult(null)
						return@Thread
					}
					data.put("heartbeatsResult", heartbeatsResponse.optJSONArray("result"))
				}

				// The raw "result" arrays are staged in data first and only turned into the
				// returned slots after the try block.
				data.put("nearbyStopsResult", stopsResponse.optJSONArray("result"))
			} catch (e: Exception) {
				e.printStackTrace()
				FirebaseCrashlytics.getInstance().recordException(e)
				taskCompletionSource.trySetResult(null)
				return@Thread
			}

			// A missing key and an empty array are handled alike, so slot 0 stays null in both
			// cases.
			if (data.has("nearbyStopsResult") && data.optJSONArray("nearbyStopsResult").length() >= 1) {
				// The parameterized type makes Gson build each element as a Stop instead of a
				// generic map.
				val stopListType = TypeToken.getParameterized(
					ArrayList::class.java,
					Stop::class.java
				).type
				result[0] = Gson().fromJson<ArrayList<Stop>>(
					data.optJSONArray("nearbyStopsResult").toString(),
					stopListType
				)
			}

			if (executeBackgroundFunctions && data.has("heartbeatsResult") && data.optJSONArray("heartbeatsResult").length() >= 1) {
				result[1] = data.optJSONArray("heartbeatsResult")
			}

			taskCompletionSource.trySetResult(result)
		}.start()

		return taskCompletionSource.task
	}

}

/*
 * Posts a location, a search radius and a city id to the recharge-point endpoint on a background
 * thread, and resolves a Task with the BocaExpendio list parsed from the response's "result"
 * field. A missing location, a "403" result or any exception resolves the task to an empty list
 * instead of failing it, so callers always get a list.
 */
package app.geo

import android.content.Context
import android.util.Log
import app.styles.ApiClient
import app.styles.BuildConfig
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenrevo.fenrevo.objects.BocaExpendio
import com.fenrevo.fenrevo.objects.ConfigCiudad
import org.json.JSONObject
import java.util.ArrayList

object RechargePointLoader {

	/**
	 * Reassigned from the caller's context class on every call, before the thread starts, so the
	 * catch block's log line carries the name of the most recent caller.
	 */
	private lateinit var TAG: String
	/**
	 * Built once, so Gson turns each element of the result array into a BocaExpendio.
	 */
	private val rechargePointsType = TypeToken.getParameterized(
		ArrayList::class.java,
		BocaExpendio::class.java
	).type
	/**
	 * Computed once, when the object is first used, from the base URL at that moment.
	 */
	private var rechargePointsUrl: String = ApiClient.getBaseUrl() + "rechargePoints/getByLocation"

	@Suppress("BlockingMethodInNonBlockingContext")
	@JvmStatic
	fun findRechargePoints(
		context: Context,
		location: LatLng?,
		configCiudad: ConfigCiudad,
		range: Double
	): Task<MutableList<BocaExpendio>> {

		var response: String
		val requestBody = JSONObject()

		TAG = context.javaClass.name

		val taskCompletionSource = TaskCompletionSource<MutableList<BocaExpendio>>()
		Thread {
			try {

				if (null == location) {
					// No location means we cant find any recharge point, return an empty array
					taskCompletionSource.trySetResult(mutableListOf())
					return@Thread
				}

				requestBody.put("lat", location.latitude)
				requestBody.put("lng", location.longitude)
				requestBody.put("radius", range)
				requestBody.put("city_id", configCiudad.cityId)

				response =
					ApiClient.request(
						rechargePointsUrl,
						requestBody,
						"POST",
						BuildConfig.VERSION_CODE,
						null
					)["result"].toString()

				if ("403" == response) {
					taskCompletionSource.trySetResult(mutableListOf())
					return@Thread
				}

				// The "result" field has already been turned into a string, so Gson parses that
				// text into the list type.
				taskCompletionSource.trySetResult(Gson().fromJson(response, rechargePointsType))

			} catch (e: Exception) {
				e.printStackTrace()
				Log.e(TAG, e.toString())
				taskCompletionSource.trySetResult(mutableListOf())
			}
		}.start()

		return taskCompletionSource.task
	}

}

/*
 * Posts a city id to the survey transport types endpoint on a background thread. The Task resolves
 * with the "result" field as a JSONArray, or with null when that field is missing or equals "403".
 */
package app.geo

import app.styles.ApiClient
import app.styles.BuildConfig
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import org.json.JSONArray
import org.json.JSONObject

object SurveyTransportTypes {

	@JvmStatic
	fun fetch(cityId: Int): Task<JSONArray?> {
		val taskCompletionSource = TaskCompletionSource<JSONArray?>()
		val url: String = ApiClient.getBaseUrl() + "cities/getSurveyTransportTypes"
		Thread {
			try {
				val params = JSONObject()
				params.put("city_id", cityId)
				val surveyTypes =
					ApiClient.request(url, params, "POST", BuildConfig.VERSION_CODE, null)
				var error = ""
				if (surveyTypes.has("result")) {
					error = surveyTypes["result"].toString()
				} else {
					taskCompletionSource.trySetResult(null)
				}
				if ("403" == error) {
					taskCompletionSource.trySetResult(null)
				} else {
					taskCompletionSource.trySetResult(surveyTypes["result"] as JSONArray)
				}
			} catch (e: Exception) {
				e.printStackTrace()
				// Exceptions, including a result that is not a JSONArray, fail the task here,
				// which differs from the null results above.
				taskCompletionSource.trySetException(e)
			}
		}.start()
		return taskCompletionSource.task
	}

}

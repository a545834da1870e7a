/*
 * Fetches map user reports from the app's API in two ways. Each public method starts a plain
 * Thread, returns a Task at once, and leaves a private worker to complete it with trySetResult.
 * Nearby reports are posted through ApiClient.sendRequest with the city, position and zoom, and
 * arrive as a JSONArray or null. Validated reports are posted with OkHttp and a bearer Firebase ID
 * token, after a short wait for the token task, and arrive as the whole response JSONObject or
 * null. No worker sets an exception on its task, so errors show up only as null results.
 */
package app.geo

import app.styles.ApiClient
import app.styles.BuildConfig
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.UalabeeUser
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Background HTTP calls that fetch user reports (nearby, and validated) off the main thread.
 */
object UserReportsFetcher {

    /**
     * Fetches the user reports near a location at a zoom level asynchronously on a background
     * Thread and delivers the result via a Task.
     */
    @JvmStatic
    fun fetchNearbyReports(location: LatLng, zoom: Float, configCiudad: ConfigCiudad): Task<JSONArray?> {
        val taskCompletionSource = TaskCompletionSource<JSONArray?>()
        Thread {
            runNearbyReportsRequest(configCiudad, location, zoom, taskCompletionSource)
        }.start()
        return taskCompletionSource.task
    }

    /** Background worker for [fetchNearbyReports]. */
    private fun runNearbyReportsRequest(
        configCiudad: ConfigCiudad,
        location: LatLng,
        zoom: Float,
        taskCompletionSource: TaskCompletionSource<JSONArray?>
    ) {
        // result stays null on every failing path, and that null is what the task delivers.
        var result: JSONArray? = null
        val json = JSONObject()

        try {
            json.put("city_id", configCiudad.cityId)
            json.put("lat", location.latitude)
            json.put("lng", location.longitude)
            json.put("zoom", zoom)

            val url = ApiClient.getBaseUrl() + "userReports/getNearby"
            val urlResult = ApiClient.sendRequest(url, json, "POST", BuildConfig.VERSION_CODE, null)

            // a "403" result or any non-zero numeric result yields no reports
            if (!(urlResult != null && urlResult["result"].toString() == "403") && urlResult.optInt("result") == 0) {
                // optInt returns 0 for a value that is not a number, so an array result passes the
                // check and is read here; a numeric 0 also passes, but getJSONArray then throws
                // and the catch leaves result null.
                result = urlResult.getJSONArray("result")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Errors are printed and reported to Crashlytics, but the task still completes below.
            FirebaseCrashlytics.getInstance().recordException(e)
        }

        taskCompletionSource.trySetResult(result)
    }

    /**
     * Fetches validated user reports for the current city asynchronously on a background
     * Thread and delivers the result via a Task.
     */
    @JvmStatic
    fun fetchValidatedReports(configCiudad: ConfigCiudad): Task<JSONObject?> {
        val taskCompletionSource = TaskCompletionSource<JSONObject?>()
        Thread {
            runValidatedReportsRequest(configCiudad, taskCompletionSource)
        }.start()
        return taskCompletionSource.task
    }

    /** Background worker for [fetchValidatedReports]. */
    private fun runValidatedReportsRequest(
        configCiudad: ConfigCiudad,
        taskCompletionSource: TaskCompletionSource<JSONObject?>
    ) {
        var result: JSONObject? = null

        try {
            // When the token task is null, the request is sent at once without waiting.
            val firebaseIdTokenTask = ApiClient.getFirebaseIdTokenTask()

            if (firebaseIdTokenTask != null) {
                try {
                    // Gives the token task up to 500 ms to finish before the header reads
                    // firebaseIdToken; a timeout, failure or interrupt is only printed, and the
                    // request still goes out with whatever token UalabeeUser holds.
                    Tasks.await(firebaseIdTokenTask, 500, TimeUnit.MILLISECONDS)
                } catch (e: ExecutionException) {
                    e.printStackTrace()
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                } catch (e: TimeoutException) {
                    e.printStackTrace()
                }
            }

            val client = OkHttpClient()
            val url = (ApiClient.getBaseUrl() + "userReports/getValidatedReports").toHttpUrlOrNull()

            // No query parameters are added, so building only turns the parsed URL back into text;
            // if the base URL fails to parse, the chain yields the text "null", which
            // Request.Builder rejects, and the outer catch leaves result null.
            val urlBuilder: HttpUrl.Builder? = url?.newBuilder()

            val urlWithParams = urlBuilder?.build().toString()

            // The body is a JSON object holding only city_id, sent with a UTF-8 JSON media type.
            val JSON = "application/json;charset=utf-8".toMediaTypeOrNull()
            val json = JSONObject()

            json.put("city_id", configCiudad.cityId)

            val reqBody = RequestBody.create(
                JSON, json.toString()
            )

            // The Authorization header uses the Bearer scheme with the user's Firebase ID token.
            val request = Request.Builder()
                .url(urlWithParams)
                .post(reqBody)
                .addHeader("Authorization", "Bearer " + UalabeeUser.getInstance().firebaseIdToken)
                .build()

            val response = FirebasePerfOkHttpClient.execute(client.newCall(request)).body
            val responseBody = response?.string()

            // A missing body yields null, and a body that is not a JSON object throws and is
            // caught, also yielding null; unlike the nearby call, no result code is checked, so
            // the whole response object is delivered.
            result = if (responseBody != null) JSONObject(responseBody) else null
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Runs after both success and failure, so the task is completed even when the request
        // threw.
        taskCompletionSource.trySetResult(result)
    }
}

/*
 * Looks up the transit routes whose trips pass near a map point and turns the server's JSON into
 * AffectedRoute objects. fetchAffectedRoutes creates a TaskCompletionSource, starts a plain Thread
 * running runAffectedRoutesRequest and returns the task at once. The worker posts the request,
 * parses each entry and completes the task with the list or with null. A failed request also shows
 * a toast, posted to the UI thread because the worker runs off it, so the context passed in must
 * be an Activity.
 */
package app.geo

import android.app.Activity
import android.content.Context
import android.widget.Toast
import app.styles.ApiClient
import app.styles.BuildConfig
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.AffectedRoute
import com.fenrevo.fenrevo.objects.ConfigCiudad
import java.util.ArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * Background HTTP call that fetches the routes passing near a point off the main thread.
 */
object AffectedRoutesFetcher {

    /**
     * Resolves the routes near [location] asynchronously on a background Thread and delivers
     * the result via a Task.
     */
    @JvmStatic
    fun fetchAffectedRoutes(location: LatLng, configCiudad: ConfigCiudad, context: Context): Task<ArrayList<AffectedRoute>?> {
        // The source is completed from the worker thread, so callers attach listeners to the
        // returned task rather than waiting on this call.
        val taskCompletionSource = TaskCompletionSource<ArrayList<AffectedRoute>?>()
        Thread {
            runAffectedRoutesRequest(location, configCiudad, context, taskCompletionSource)
        }.start()

        return taskCompletionSource.task
    }

    /**
     * Background worker for [fetchAffectedRoutes]. On a failed request it hops back onto the UI thread
     * to show the error toast, then delivers the parsed routes (or null) via the task.
     */
    private fun runAffectedRoutesRequest(
        location: LatLng,
        configCiudad: ConfigCiudad,
        context: Context,
        taskCompletionSource: TaskCompletionSource<ArrayList<AffectedRoute>?>
    ) {
        // Both stay null unless the request succeeds; a null lines value marks a failed request
        // and selects the toast branch below.
        var lines: JSONArray? = null
        var affectedRoutes: ArrayList<AffectedRoute>? = null

        try {
            val url = ApiClient.getBaseUrl() + "trips/getByPoint"
            val json = JSONObject()
            json.put("lat", location.latitude)
            json.put("lng", location.longitude)
            json.put("city_id", configCiudad.cityId)
            json.put("radius", 25)

            val response = ApiClient.sendRequest(url, json, "POST", BuildConfig.VERSION_CODE, null)
            // Any exception here, including a response without a result array, is only printed and
            // leaves lines null.
            lines = response.getJSONArray("result")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        println("lines = $lines")

        if (lines != null) {
            // An empty result array gives an empty list rather than null, so callers can tell "no
            // routes nearby" apart from a failed request.
            affectedRoutes = ArrayList()
            for (i in 0 until lines.length()) {
                // Each entry is parsed in its own try, so an entry missing any field is skipped
                // and the remaining entries are still added.
                try {
                    affectedRoutes.add(
                        AffectedRoute(
                            lines.getJSONObject(i).getString("route_id"),
                            if (lines.getJSONObject(i).getJSONObject("route").getString("route_short_name") == "") {
                                // When route_short_name is the empty string, the long name also
                                // serves as the short label; for example short "" and long "Line
                                // A" yields "Line A" in both places.
                                lines.getJSONObject(i).getJSONObject("route").getString("route_long_name")
                            } else {
                                lines.getJSONObject(i).getJSONObject("route").getString("route_short_name")
                            },
                            lines.getJSONObject(i).getJSONObject("route").getString("route_long_name"),
                            lines.getJSONObject(i).getJSONObject("route").getString("route_color"),
                            lines.getJSONObject(i).getString("trip_headsign"),
                            lines.getJSONObject(i).getString("direction_id"),
                            lines.getJSONObject(i).getString("shape_id")
                        )
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else {
            (context as Activity).runOnUiThread { showRoutesErrorToast(context) }
        }

        // trySetResult ignores a second completion attempt instead of throwing; the task gets null
        // after a failed request and a list, possibly empty, otherwise.
        taskCompletionSource.trySetResult(affectedRoutes)
    }

    /** Shows the error (mensaje_ups) toast on the UI thread. */
    private fun showRoutesErrorToast(context: Context) {
        Toast.makeText(context, R.string.mensaje_ups, Toast.LENGTH_SHORT).show()
    }
}

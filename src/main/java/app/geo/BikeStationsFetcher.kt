/*
 * Downloads the station list of one bike-share network from the public CityBikes API and turns
 * each station into a CityBikesStation. fetchBikeStations starts a plain Thread for the worker and
 * returns the Task right away. The worker completes it with an ArrayList of stations, or with null
 * when the fetch returns nothing or any step throws; the network id comes from the city config and
 * is appended to the URL path.
 */
package app.geo

import app.styles.ApiClient
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fenrevo.fenrevo.objects.CityBikesStation
import com.fenrevo.fenrevo.objects.ConfigCiudad
import java.util.ArrayList
import org.json.JSONObject

/**
 * Background HTTP call that fetches CityBikes stations off the main thread.
 */
object BikeStationsFetcher {

    /**
     * Fetches bike station data from CityBikes API asynchronously on a background Thread
     * and delivers the result via a Task.
     */
    fun fetchBikeStations(configCiudad: ConfigCiudad): Task<Any?> {
        val taskCompletionSource = TaskCompletionSource<Any?>()
        Thread { runBikeStationsRequest(configCiudad, taskCompletionSource) }.start()
        return taskCompletionSource.task
    }

    /** Background worker for [fetchBikeStations]. */
    private fun runBikeStationsRequest(
        configCiudad: ConfigCiudad,
        taskCompletionSource: TaskCompletionSource<Any?>
    ) {
        try {
            val url = "https://api.citybik.es/v2/networks/" + configCiudad.conf.bikeNetworks
            val urlResult = ApiClient.fetchUrl(url)

            // A null body from fetchUrl counts as "no data" rather than an error, so it is neither
            // printed nor reported.
            if (urlResult != null) {
                val jsonObj = JSONObject(urlResult)
                val network = jsonObj.getJSONObject("network")
                // optJSONArray gives null when stations is absent; the length call below then
                // throws, and the catch delivers null.
                val jsonArray = network.optJSONArray("stations")

                val stationList = ArrayList<CityBikesStation>()
                for (i in 0 until jsonArray.length()) {
                    stationList.add(
                        CityBikesStation(
                            JSONObject(jsonArray.getJSONObject(i).toString())
                        )
                    )
                }
                taskCompletionSource.trySetResult(stationList)
            } else {
                taskCompletionSource.trySetResult(null)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Failures are printed and sent to Crashlytics, and the task is still completed with
            // null so listeners are always called.
            FirebaseCrashlytics.getInstance().recordException(e)
            taskCompletionSource.trySetResult(null)
        }
    }
}

/*
 * Posts a city and stop id to the arrivals endpoint and decodes the returned result array into a
 * list of StopArrival objects. The network call runs on the IO dispatcher through
 * PostArrivalsRequest. Decoding then uses a Json configured by JsonConfigLambda. Any exception is
 * reported to Crashlytics and printed, and the method returns null.
 */
package com.fenrevo.fenrevo.activities

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fenrevo.fenrevo.objects.StopArrival
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.json.JSONObject

internal class FetchArrivalsTask(
    private val cityId: Int?,
    private val stopId: String?
) {
    suspend fun run(): List<StopArrival>? {
        try {
            val body = JSONObject()
            // A null cityId or stopId leaves that key out of the body, since JSONObject.put with a
            // null value removes the key.
            body.put("city_id", cityId)
            body.put("stop_id", stopId)

            val url = app.styles.ApiClient.getBaseUrl() + "stops/getArrivals"
            val response = withContext(Dispatchers.IO) { PostArrivalsRequest(url, body).run() }
            // The safe cast keeps a null response as null instead of throwing.
            val json = response as? JSONObject

            val arrivalsJson = Json(
                builderAction = JsonConfigLambda.instance
            )
            val listString = json?.getJSONArray("result").toString()
            val arrivals = arrivalsJson.decodeFromString<List<StopArrival>?>(
                listString
            )

            return arrivals
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }

        return null
    }
}

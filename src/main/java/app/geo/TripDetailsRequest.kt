/*
 * Fetches trip details for a batch of shapes in one POST and hands the parsed list back as a
 * Deferred. deferredFetchTripDetails builds the body from the current cityId and shapes. It then
 * starts an async job on the IO dispatcher in a fresh scope that is not tied to the caller. The
 * caller awaits it to get the list, or null when the reply has no usable result or the request
 * fails.
 */
package app.geo

import android.util.Log
import app.styles.ApiClient
import app.styles.BuildConfig
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenrevo.fenrevo.objects.TripDetail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayList

/**
 * Solicitud para obtener en masa los detalles de cada viaje a partir de sus shapes
 */
internal class TripDetailsRequest(internal var cityId: Int, internal var shapes: ArrayList<*>) {

    private val logTag: String = TripDetailsRequest::class.java.name
    private val url: String

    //region Constructor

    init {
        url = ApiClient.baseUrl() + "tripPlanner/getTripsDetails"
    }

    //endregion

    //region Métodos de Ayuda

    fun deferredFetchTripDetails(): Deferred<ArrayList<TripDetail>?>? {
        var deferredTripDetails: Deferred<ArrayList<TripDetail>?>? = null
        try {
            val sendPayload = JSONObject()

            sendPayload.put("city_id", cityId)
            // Each element of shapes is converted into the array; if building the body throws, the
            // outer catch logs it and the method returns null instead of a Deferred.
            val paths = JSONArray(shapes)
            sendPayload.put("shapes", paths)

            deferredTripDetails = CoroutineScope(Dispatchers.IO).async {
                try {
                    val type = TypeToken.getParameterized(
                        ArrayList::class.java, TripDetail::class.java
                    ).type

                    val response = ApiClient
                        .request(url, sendPayload, "POST", BuildConfig.VERSION_CODE, null)

                    // A reply with no result key, or with a result of 403, yields null; otherwise
                    // result must be an array of trip details for Gson to parse.
                    if (response != null && response.has("result") && response["result"].toString() != "403") {
                        Gson().fromJson(response.getJSONArray("result").toString(), type) as ArrayList<TripDetail>?

                    } else {
                        null
                    }

                } catch (exception: Exception) {
                    // The city id and shapes are attached as Crashlytics keys before the exception
                    // is recorded, so the report shows which request failed.
                    FirebaseCrashlytics.getInstance().setCustomKey("city_id", cityId)
                    FirebaseCrashlytics.getInstance().setCustomKey("routes", shapes.toString())
                    FirebaseCrashlytics.getInstance().recordException(exception)

                    exception.printStackTrace()
                    null
                }
            }

        } catch (exception: Exception) {
            Log.e(logTag, exception.toString())
        }

        return deferredTripDetails
    }

    //endregion
}

/*
 * Registers a place picked from autocomplete as a point of interest for a city. addPointOfInterest
 * starts a background thread that builds a nested JSON body and sends it with a PUT. The place
 * fields go under point_of_interest, and the city id sits at the top level. The Task completes
 * with the reply, or with null when building or sending the body throws.
 */
package app.geo

import app.styles.ApiClient
import app.styles.BuildConfig
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fenrevo.fenrevo.objects.PlaceAutocomplete
import org.json.JSONObject

internal object PointOfInterestApi {

    //region Implementación de los comandos

    fun addPointOfInterest(placeAutocomplete: PlaceAutocomplete, cityId: Int?): Task<JSONObject?> {
        val taskCompletionSource = TaskCompletionSource<JSONObject?>()

        Thread {
            addPointOfInterestAsync(taskCompletionSource,placeAutocomplete,cityId)

        }.start()

        return taskCompletionSource.task
    }

    fun addPointOfInterestAsync(taskCompletionSource: TaskCompletionSource<JSONObject?>,
                                placeAutocomplete: PlaceAutocomplete,cityId: Int?) {
        var result: JSONObject? = null

        try {
            val sendPayload = JSONObject()
            val pointOfInterest = JSONObject()

            pointOfInterest.put("name", placeAutocomplete.name)
            pointOfInterest.put("provider_id", placeAutocomplete.placeId)
            pointOfInterest.put("provider_name", placeAutocomplete.provider)
            pointOfInterest.put("category", placeAutocomplete.category)
            // When the place has no location, these values are null and JSONObject.put drops the
            // latitude and longitude keys instead of sending null.
            pointOfInterest.put("latitude", placeAutocomplete.location?.latitude)
            pointOfInterest.put("longitude", placeAutocomplete.location?.longitude)

            // A null cityId likewise leaves city_id out of the body.
            sendPayload.put("city_id", cityId)
            sendPayload.put("point_of_interest", pointOfInterest)

            val url = ApiClient.baseUrl() + "pointsOfInterest"
            result = ApiClient.request(url, sendPayload, "PUT", BuildConfig.VERSION_CODE, null)

        } catch (exception: Exception) {
            FirebaseCrashlytics.getInstance().recordException(exception)
        }

        taskCompletionSource.trySetResult(result)
    }

    //endregion
}

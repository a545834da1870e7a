/*
 * Fetches the user's routines for a city on a background thread, decodes them with
 * kotlinx.serialization and returns them through a Task. When at least one routine comes back, it
 * also sets the user-has-routines preference to true.
 */
package app.geo

import android.content.Context
import androidx.preference.PreferenceManager
import app.styles.ApiClient
import app.styles.BuildConfig
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fenrevo.fenrevo.objects.Routine
import java.util.ArrayList
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.json.JSONObject

internal object RoutinesApi {


    @JvmStatic
    fun getRoutinesByUser(cityId: Int, context: android.content.Context): Task<ArrayList<Routine>?> {
        val taskCompletionSource = TaskCompletionSource<ArrayList<Routine>?>()

        Thread {
            fetchRoutinesAsync(cityId, taskCompletionSource, context)

        }.start()

        return taskCompletionSource.task
    }


    fun fetchRoutinesAsync(cityId: Int, taskCompletionSource: TaskCompletionSource<ArrayList<Routine>?>, context: android.content.Context) {

        // Unknown keys are ignored and lenient parsing is allowed, so extra server fields do not
        // make decoding fail.
        val json = Json {
            ignoreUnknownKeys = true
            isLenient = true
        }

        try {
            val sendPayload = JSONObject()
            sendPayload.put("city_id", cityId)

            val url = ApiClient.baseUrl() + "routines/getByUser"
            val response = ApiClient
                .request(url, sendPayload, "POST", BuildConfig.VERSION_CODE, null)

            // A null response or a result of 403 completes the task with null; because a task
            // completes only once, later trySetResult calls are ignored.
            if (response == null || response["result"].toString() == "403") {
                taskCompletionSource.trySetResult(null)
            }

            // optInt returns 0 when result is not a number, so a JSON array passes this check,
            // while a numeric result such as 403 goes to the else branch.
            if ( response != null && response.optInt("result") == 0) {
                val resultJson = response.getJSONArray("result").toString()
                val routines = json.decodeFromString<ArrayList<Routine>>(resultJson)

                taskCompletionSource.trySetResult(routines)
                if (routines.isNotEmpty()) {
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putBoolean("user-has-routines", true).apply()
                }

            } else {
                taskCompletionSource.trySetResult(null)
            }

        } catch (exception: Exception) {
            exception.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(exception)
            // Here a failure fails the task, so callers must handle an exception as well as a null
            // result.
            taskCompletionSource.trySetException(exception)
        }
    }
}

/*
 * Submits a transport survey body to the cities endpoint with a PUT on a new background thread. It
 * returns a Task that completes with the server's JSON reply, or with null after any exception is
 * recorded in Crashlytics.
 */
package app.geo

import app.styles.ApiClient
import app.styles.BuildConfig
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.json.JSONObject

internal object TransportSurveyApi {

    /**
     * JvmStatic exposes submitTransportSurvey as a static method to Java callers.
     */
    @JvmStatic
    fun submitTransportSurvey(body: JSONObject): Task<JSONObject?> {

        val taskCompletionSource = TaskCompletionSource<JSONObject?>()

        Thread {
            submitTransportSurveyAsync(taskCompletionSource, body)

        }.start()

        return taskCompletionSource.task
    }

    fun submitTransportSurveyAsync(taskCompletionSource: TaskCompletionSource<JSONObject?>, body: JSONObject) {
        var result: JSONObject? = null
        try {
            val url = ApiClient.baseUrl() + "cities/surveyTransportTypes"
            result = ApiClient.request(url, body, "PUT", BuildConfig.VERSION_CODE, null)

        } catch (exception: Exception) {
            FirebaseCrashlytics.getInstance().recordException(exception)
        }
        taskCompletionSource.trySetResult(result)
    }
}

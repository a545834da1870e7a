/*
 * Sends a feedback body to the server on a background thread, with the endpoint chosen by type. It
 * returns a Task that completes with the JSON reply, or with null when the request throws.
 */
package app.geo

import app.styles.ApiClient
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.json.JSONObject

internal object FeedbackApi {

    fun sendFeedback(body: JSONObject, type: String?): Task<JSONObject?> {

        val taskCompletionSource = TaskCompletionSource<JSONObject?>()

        Thread {
            sendFeedbackAsync(taskCompletionSource, type, body)

        }.start()

        return taskCompletionSource.task
    }

    fun sendFeedbackAsync(taskCompletionSource: TaskCompletionSource<JSONObject?>, type: String?, body: JSONObject) {

        var result: JSONObject? = null

        try {
            // The type is appended as the last path segment; a null type becomes the text null, as
            // in feedback/null.
            val url = ApiClient.baseUrl() + "feedback/" + type
            result = ApiClient.request(url, body, "PUT", -1, null)

        } catch (exception: Exception) {
            FirebaseCrashlytics.getInstance().recordException(exception)
        }

        taskCompletionSource.trySetResult(result)
    }
}

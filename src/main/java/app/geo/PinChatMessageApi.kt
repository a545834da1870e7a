/*
 * Sends a request to pin a chat message with a POST on a new background thread and returns a Task.
 * The task completes with the server's JSON reply, or with null when the request throws; the
 * exception is recorded in Crashlytics rather than failing the task.
 */
package app.geo

import app.styles.ApiClient
import app.styles.BuildConfig
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.json.JSONObject

/** Envía al servidor la petición para anclar un mensaje de un chat
 */
internal object PinChatMessageApi {

    //region Implementación de los comandos

    fun pinChatMessage(body: JSONObject): Task<JSONObject?> {
        // Each call creates its own completion source and thread, so concurrent calls share no
        // state.
        val taskCompletionSource = TaskCompletionSource<JSONObject?>()

        Thread {
            pinChatMessageAsync(taskCompletionSource, body)

        }.start()

        return taskCompletionSource.task
    }

    fun pinChatMessageAsync(taskCompletionSource: TaskCompletionSource<JSONObject?>, body: JSONObject) {
        var result: JSONObject? = null

        try {
            val url = ApiClient.baseUrl() + "users/pinChatMessage"
            result = ApiClient.request(url, body, "POST", BuildConfig.VERSION_CODE, null)
        } catch (exception: Exception) {
            FirebaseCrashlytics.getInstance().recordException(exception)
        }

        taskCompletionSource.trySetResult(result)
    }

    //endregion
}

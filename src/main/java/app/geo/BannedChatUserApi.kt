/*
 * Posts a report about a chat user to the server on a new background thread and exposes the
 * outcome as a Task. The task completes with the server's JSON reply, or with null when the
 * request throws. In that case the exception is sent to Crashlytics instead of failing the task.
 */
package app.geo

import app.styles.ApiClient
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.json.JSONObject

internal object BannedChatUserApi {

    //region Implementación de los comandos

    fun reportBannedChatUser(body: JSONObject): Task<JSONObject?> {
        val taskCompletionSource = TaskCompletionSource<JSONObject?>()

        Thread {
            reportBannedChatUserAsync(taskCompletionSource, body)

        }.start()

        return taskCompletionSource.task
    }

    fun reportBannedChatUserAsync(taskCompletionSource: TaskCompletionSource<JSONObject?>, body: JSONObject) {
        var result: JSONObject? = null

        try {
            val url = ApiClient.baseUrl() + "users/bannedChatUser"
            result = ApiClient.request(url, body, "POST", -1, null)

        } catch (exception: Exception) {
            FirebaseCrashlytics.getInstance().recordException(exception)
        }

        taskCompletionSource.trySetResult(result)
    }

    //endregion
}

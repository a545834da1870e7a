/*
 * Sends a connection heartbeat body with a PUT on a new background thread. It returns a Task that
 * completes with the server's JSON reply, or with null after the exception is recorded in
 * Crashlytics.
 */
package app.geo

import app.styles.ApiClient
import app.styles.BuildConfig
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.json.JSONObject

internal object HeartbeatApi {

    //region Implementación de los comandos

    @JvmStatic
    fun sendHeartbeat(heartbeat: JSONObject): Task<JSONObject?> {
        val taskCompletionSource = TaskCompletionSource<JSONObject?>()

        Thread {
            sendHeartbeatAsync(taskCompletionSource, heartbeat)

        }.start()

        return taskCompletionSource.task
    }

    fun sendHeartbeatAsync(taskCompletionSource: TaskCompletionSource<JSONObject?>, heartbeat: JSONObject) {
        var result: JSONObject? = null

        try {
            val url = ApiClient.baseUrl() + "users/sendConnectionHeartbeat"
            result = ApiClient.request(url, heartbeat, "PUT", BuildConfig.VERSION_CODE, null)
        } catch (exception: Exception) {
            FirebaseCrashlytics.getInstance().recordException(exception)
        }

        // The task is completed outside the try, so callers are notified after a failure as well
        // as after a success.
        taskCompletionSource.trySetResult(result)
    }

    //endregion
}

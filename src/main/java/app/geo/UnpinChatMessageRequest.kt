package app.geo

import app.styles.ApiClient
import app.styles.BuildConfig
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.json.JSONObject

/**
 * Sends the unpin chat message POST off the main thread.
 */
object UnpinChatMessageRequest {

    /**
     * Performs a network request to unpin a chat message.
     */
    fun sendUnpinChatMessage(json: JSONObject): Task<Any> {
        val taskCompletionSource = TaskCompletionSource<Any>()
        Thread { runUnpinChatMessageRequest(taskCompletionSource, json) }.start()
        return taskCompletionSource.task
    }

    /** Background worker for [sendUnpinChatMessage]. */
    private fun runUnpinChatMessageRequest(
        taskCompletionSource: TaskCompletionSource<Any>,
        json: JSONObject
    ) {
        var result: JSONObject? = null
        try {
            val url = ApiClient.getBaseUrl() + "users/unpinChatMessage"
            // result stays null on any exception.
            result = ApiClient.sendRequest(url, json, "POST", BuildConfig.VERSION_CODE, null)
        } catch (e: Exception) {
            // Exceptions are only recorded to Crashlytics, not printed.
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        // Always completes: with the response, or with null.
        taskCompletionSource.trySetResult(result)
    }
}

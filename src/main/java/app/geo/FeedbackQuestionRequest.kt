package app.geo

import app.styles.ApiClient
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.json.JSONObject

/**
 * Sends the feedback question POST off the main thread.
 */
object FeedbackQuestionRequest {

    /**
     * Performs a network request to get feedback questions, off the UI thread,
     * returning the result through a [Task].
     */
    fun sendFeedbackQuestionRequest(json: JSONObject): Task<Any> {
        val taskCompletionSource = TaskCompletionSource<Any>()
        Thread { runFeedbackQuestionRequest(taskCompletionSource, json) }.start()
        return taskCompletionSource.task
    }

    /** Background worker for [sendFeedbackQuestionRequest]. */
    private fun runFeedbackQuestionRequest(
        taskCompletionSource: TaskCompletionSource<Any>,
        json: JSONObject
    ) {
        var result: JSONObject? = null
        try {
            val url = ApiClient.getBaseUrl() + "feedback/getQuestion"
            // Passes -1 as the version code, where the other requests here pass
            // BuildConfig.VERSION_CODE.
            result = ApiClient.sendRequest(url, json, "POST", -1, null)
        } catch (e: Exception) {
            // Failures are only recorded to Crashlytics, and result stays null.
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        // Always completes, with the response or null, so callers never hang.
        taskCompletionSource.trySetResult(result)
    }
}

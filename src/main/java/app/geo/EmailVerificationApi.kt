/*
 * Asks the server to send a verification email for the signed-in Firebase user and reports the
 * outcome as a Task. sendEmailVerification checks the Firebase user first. Only then does it start
 * a background thread that runs sendEmailVerificationAsync with an empty JSON body. Request errors
 * go to Crashlytics, and the task completes with null.
 */
package app.geo

import app.styles.ApiClient
import app.styles.BuildConfig
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.json.JSONObject

internal object EmailVerificationApi {

    //region Implementación de los comandos

    fun sendEmailVerification(): Task<JSONObject?> {
        val taskCompletionSource = TaskCompletionSource<JSONObject?>()

        if (FirebaseAuth.getInstance().currentUser != null && FirebaseAuth.getInstance().currentUser?.isEmailVerified == false) {
            Thread {
                sendEmailVerificationAsync(taskCompletionSource)

            }.start()
        } else {
            // The task fails at once, with no request sent, when nobody is signed in or the email
            // is already verified.
            taskCompletionSource.trySetException(Exception("current-user-is-null-or-email-is-verified"))
        }

        return taskCompletionSource.task
    }

    fun sendEmailVerificationAsync(taskCompletionSource: TaskCompletionSource<JSONObject?>) {
        var result: JSONObject? = null

        try {
            val url = ApiClient.baseUrl() + "users/sendEmailVerification"
            val sendPayload = JSONObject()
            result = ApiClient.request(url, sendPayload, "POST", BuildConfig.VERSION_CODE, null)

        } catch (exception: Exception) {
            FirebaseCrashlytics.getInstance().recordException(exception)
        }

        taskCompletionSource.trySetResult(result)
    }

    //endregion
}

/*
 * Handles the result of an email and password re-authentication started from a dialog. On success
 * it shows a confirmation toast and dismisses the dialog. On failure it logs to Logcat and
 * Crashlytics, shows a wrong-credentials toast, and re-enables the text field, the button and
 * cancelling so the dialog can be used for another try.
 */
package com.fenrevo.fenrevo.activities

import android.app.Dialog
import android.util.Log
import android.widget.EditText
import android.widget.Toast
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.button.MaterialButton
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fenrevo.fenrevo.R
import app.util.AppUtils2

/**
* A listener trigged for email and password reauthentication
*/
internal class ReauthListener(
    private val activity: UserDetailsActivity,
    private val dialog: Dialog,
    private val text: EditText,
    private val button: MaterialButton
) : OnCompleteListener<Void> {

    override fun onComplete(task: Task<Void>) {
        if (task.isSuccessful) {
            Toast.makeText(activity, R.string.reauthenticated, Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        } else {
            Log.e(
                "UserDetailsActivity",
                task.exception.toString(),
                task.exception
            )
            FirebaseCrashlytics.getInstance()
                .log("E/${javaClass.name}UserDetailsActivity.onComplete:Route: ${AppUtils2.getRoute()}")
            if (task.exception != null) {
                FirebaseCrashlytics
                    .getInstance()
                    .recordException(task.exception!!)
            }
            Toast.makeText(activity, R.string.wrongEmailPassword, Toast.LENGTH_SHORT).show()
            // These three are restored only on failure; on success they are left as they are
            // because the dialog is dismissed.
            text.isEnabled = true
            dialog.setCancelable(true)
            button.isEnabled = true
        }
    }
}

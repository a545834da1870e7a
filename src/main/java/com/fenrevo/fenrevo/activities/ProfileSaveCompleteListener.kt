/*
 * Last step of the nickname flow, run after the nickname is merged into the user document. It
 * always dismisses the dialog. On success it stores the trimmed, lowercased input on the
 * UalabeeUser singleton, shows it on the profile and hides the edit button. On failure it logs to
 * Logcat and Crashlytics and changes no UI beyond the dismissal.
 */
package com.fenrevo.fenrevo.activities

import android.app.Dialog
import android.util.Log
import android.view.View
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fenrevo.fenrevo.objects.UalabeeUser
import app.util.AppUtils2
import java.util.Locale

/**
* It is called when saving user document is completed.
*/
internal class ProfileSaveCompleteListener(
    private val dialog: Dialog,
    private val activity: UserDetailsActivity
) : OnCompleteListener<Void> {

    override fun onComplete(task: Task<Void>) {
        // Dismissing before the success check means a failed write closes the dialog without
        // telling the user.
        dialog.dismiss()
        if (task.isSuccessful) {
            // Set nickname
            val ualabeeUser = UalabeeUser.getInstance()
            // The input field is read again here, so its text must match what was written. The
            // same trim and lowercase keep the local value equal to the saved one.
            ualabeeUser.nickname =
                activity.dialogBinding.inputField.text.toString().trim { it <= ' ' }
                    .lowercase(Locale.getDefault())
            activity.binding.nicknameText.text =
                activity.dialogBinding.inputField.text.toString().trim { it <= ' ' }
                    .lowercase(Locale.getDefault())
            // Hiding the button stops the nickname from being edited again on this screen.
            activity.binding.nicknameEditButton.visibility = View.GONE
        } else {
            // An error occurred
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
        }
    }
}

/*
 * Runs when the account deletion request finishes and moves to the UI thread to hide the progress
 * bar. If the shared BooleanRef holds true, it shows a toast and starts logout. On a successful
 * sign-out it clears accountDeleting, sets RESULT_FIRST_USER and finishes the activity. The ref is
 * read only inside callback, so it must be set before invoke is called.
 */
package com.fenrevo.fenrevo.activities

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Toast
import com.google.android.gms.tasks.Task
import com.fenrevo.fenrevo.R
import kotlin.jvm.internal.Ref

/**
* Completion handler run once the account deletion request has finished.
*/
internal class AccountDeleteErrorHandler(
    private val activity: UserDetailsActivity,
    private val deleteAccountRes: Ref.BooleanRef
) : (Throwable?) -> Unit {
    override fun invoke(error: Throwable?) {
        // The error argument is ignored; the outcome comes only from deleteAccountRes.
        activity.runOnUiThread { callback(activity, deleteAccountRes) }
    }

    companion object {

        /**
         * Hides the progress and, if the account was deleted, logs the user out.
         */
        private fun callback(
            activity: UserDetailsActivity,
            deleteAccountRes: Ref.BooleanRef
        ) {
            activity.binding.progressBar.visibility = View.GONE
            // A false result leaves the activity open with the progress hidden and shows no
            // message.
            if (deleteAccountRes.element) {
                Toast.makeText(activity, R.string.accountDeleted, Toast.LENGTH_SHORT).show()
                UserDetailsActivity.logout(activity).addOnCompleteListener { onSignOutDone(activity, it) }
            }
        }

        /**
         * Called once logging out has completed.
         */
        private fun onSignOutDone(activity: UserDetailsActivity, task: Task<*>) {
            // A failed sign-out does nothing here, so the activity stays open.
            if (task.isSuccessful) {
                Toast.makeText(activity, R.string.loggedOutSuccessfully, Toast.LENGTH_SHORT).show()
                activity.accountDeleting = false
                val resultIntent = Intent()
                activity.setResult(Activity.RESULT_FIRST_USER, resultIntent)
                activity.finish()
            }
        }
    }
}

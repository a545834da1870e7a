/*
 * Handles the read of nicknames/<name> started by SubmitClickListener. If the document holds a
 * user_id other than the signed-in uid, it shows the "already exists" message in the dialog and
 * stops. Otherwise it writes {user_id: uid} to the same document and passes control to
 * SaveNicknameListener, which then updates the user document. A failed read is logged to Logcat
 * and Crashlytics and leaves the dialog unchanged.
 */
package com.fenrevo.fenrevo.activities

import android.app.Dialog
import android.util.Log
import android.view.View
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.DocumentSnapshot
import com.fenrevo.fenrevo.R
import app.util.AppUtils2
import java.util.HashMap
import java.util.Locale

/**
* Checks whether the nickname document in the "nicknames" collection belongs to another user
* and, if not, assigns it to the current user.
*/
internal class CheckNicknameListener(
    private val activity: UserDetailsActivity,
    private val dialog: Dialog
) : OnCompleteListener<DocumentSnapshot> {

    override fun onComplete(task: Task<DocumentSnapshot>) {
        if (task.isSuccessful) {
            val exists = task.result!!.exists()
            // Nickname already taken by another user
            if (exists && task.result!!.contains("user_id")) {
                val userId: String? = task.result!!.getString("user_id")
                // A document owned by the current user falls through and is rewritten, so saving
                // one's own nickname again passes. A document without user_id is treated as free.
                if (userId != FirebaseAuth.getInstance().currentUser?.uid) {
                    activity.dialogBinding.subtitleText.setText(R.string.nicknameAlreadyExists)
                    activity.dialogBinding.subtitleText.visibility = View.VISIBLE
                    return
                }
            }
            // Set current user id as value if nickname is not taken
            val value: MutableMap<String, Any?> = HashMap()
            val currentUser = FirebaseAuth.getInstance().currentUser
            // With no signed-in user the map stays empty, and an empty document is written.
            if (currentUser != null) value["user_id"] = currentUser.uid
            // The key is trimmed and lowercased the same way as in SubmitClickListener, so the
            // check and the write hit the same document; for example, "  Bob " becomes
            // nicknames/bob.
            AppUtils2.getFirestore()
                .document("nicknames/" + activity.dialogBinding.inputField.text.toString()
                    .trim { it <= ' ' }
                    .lowercase(Locale.getDefault()))
                .set(value)
                .addOnCompleteListener(
                    SaveNicknameListener(
                        activity,
                        dialog
                    )
                )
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

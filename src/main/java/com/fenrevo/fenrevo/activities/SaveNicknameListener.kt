package com.fenrevo.fenrevo.activities

import android.app.Dialog
import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.SetOptions
import app.util.AppUtils2
import java.util.HashMap
import java.util.Locale

/**
* It is called when nickname has been checked as valid and it will be saved into the database.
*/
internal class SaveNicknameListener(
    private val activity: UserDetailsActivity,
    private val dialog: Dialog
) : OnCompleteListener<Void> {

    override fun onComplete(task: Task<Void>) {
        // A failure is logged and stops the flow. The user document is only written
        // below on success.
        if (!task.isSuccessful) {
            // An error occurred
            Log.e(
                "CompleteProfileActivity",
                task.exception.toString(),
                task.exception
            )
            FirebaseCrashlytics.getInstance()
                .log("E/${javaClass.name}CompleteProfileActivity.onComplete:Route: ${AppUtils2.getRoute()}")
            if (task.exception != null) {
                FirebaseCrashlytics
                    .getInstance()
                    .recordException(task.exception!!)
            }
            return
        }
        // Update current user with the nickname
        val map: MutableMap<String, Any?> = HashMap()
        // Must use the same normalisation as the "nicknames/" key, e.g. "  Bob " becomes "bob".
        map["nickname"] =
            activity.dialogBinding.inputField.text.toString().trim { it <= ' ' }
                .lowercase(Locale.getDefault())
        // Merge keeps the user document's other fields and only replaces "nickname".
        AppUtils2.getFirestore()
            .document("users/" + FirebaseAuth.getInstance().currentUser?.uid)
            .set(map, SetOptions.merge())
            .addOnCompleteListener(
                ProfileSaveCompleteListener(
                    dialog,
                    activity
                )
            )
    }
}

package app.ads

import android.app.ProgressDialog
import android.util.Log
import android.widget.Toast
import app.dialog.ContestEntryDialog
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.DocumentSnapshot
import com.fenrevo.fenrevo.R

/**
 * Handles the lookup of the current user's entry for a contest. An existing entry shows a toast,
 * and a missing one opens the contest entry dialog.
 */
class EntryCheckListener (
    private val dialog: ProgressDialog,
    private val fragment: AdSliderFragment,
    private val contestId: String?) : OnCompleteListener<DocumentSnapshot> {

    override fun onComplete(task: Task<DocumentSnapshot>) {
        // The progress dialog is closed first, outside the try, so it goes away whether the read
        // succeeded, failed or the result handling throws.
        dialog.dismiss()
        try {
            // Reading the result of a failed task throws, so a failed Firestore read falls through
            // to the catch and opens neither the toast nor the entry dialog.
            if (task.result.exists()) {
                //The user already has an entry for this contest. Show a toast message rather than open
                //the contest entry dialog.
                Toast.makeText(
                    fragment.activity,
                    R.string.toast_started_filling_form,
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                //The current user has no entry for this contest yet. Open the contest entry dialog
                ContestEntryDialog(
                    fragment.requireActivity(), contestId, fragment.ad, fragment.source, fragment.cityId
                ).show()
            }
        } catch (e: Exception) {
            Log.e("AdSliderFragment", e.toString(), e)
            //Record non-fatal exception
            val log = "E/" + EntryCheckListener::class.java.name + "AdSliderFragmentNew.onComplete:Route: 143"
            FirebaseCrashlytics.getInstance().log(log)
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }
}

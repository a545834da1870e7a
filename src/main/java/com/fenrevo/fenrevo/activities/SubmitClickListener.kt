/*
 * Starts the nickname save chain from the dialog's submit button. When isNicknameValid holds, it
 * reads nicknames/<trimmed, lowercased input> and passes the result to CheckNicknameListener;
 * otherwise the click does nothing.
 */
package com.fenrevo.fenrevo.activities

import android.app.Dialog
import android.view.View
import app.util.AppUtils2
import java.util.Locale

/**
* It is called when user clicks on the submit button of the nickname dialog.
*/
internal class SubmitClickListener(
    private val activity: UserDetailsActivity,
    private val dialog: Dialog
) : View.OnClickListener {

    override fun onClick(view: View) {
        // The chain runs this read, then CheckNicknameListener, SaveNicknameListener and
        // ProfileSaveCompleteListener, and each step reads the input again. For example, " Ana "
        // becomes nicknames/ana.
        if (activity.isNicknameValid) AppUtils2.getFirestore()
            .document("nicknames/" + activity.dialogBinding.inputField.text.toString()
                .trim { it <= ' ' }
                .lowercase(Locale.getDefault()))
            .get()
            .addOnCompleteListener(
                CheckNicknameListener(
                    activity,
                    dialog
                )
            )
    }
}

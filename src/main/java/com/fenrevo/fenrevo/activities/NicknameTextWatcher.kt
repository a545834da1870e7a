/*
 * After each edit, clears and hides the nickname dialog's subtitle, but only when
 * activity.isNicknameValid is true. The other two TextWatcher callbacks do nothing.
 */
package com.fenrevo.fenrevo.activities

import android.text.Editable
import android.text.TextWatcher
import android.view.View

/**
* A simple [TextWatcher] to remove error when text is valid
*/
internal class NicknameTextWatcher(
    private val activity: UserDetailsActivity
) : TextWatcher {

    override fun onTextChanged(sequence: CharSequence, start: Int, before: Int, count: Int) = Unit
    override fun beforeTextChanged(sequence: CharSequence, start: Int, count: Int, after: Int) = Unit
    override fun afterTextChanged(editable: Editable) {
        // Invalid text leaves any earlier message, such as "nickname taken", visible.
        if (activity.isNicknameValid) {
            activity.dialogBinding.subtitleText.text = ""
            activity.dialogBinding.subtitleText.visibility = View.GONE
        }
    }
}

/*
 * Bottom sheet with a single row that forwards its tap to a listener set from outside; newInstance
 * only calls the constructor.
 */
package app.ads

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.util.AppUtils2
import com.fenrevo.fenrevo.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** The account options sheet of UserDetailsActivity: one row, delete the account. */
class ProfileDetailsOptionsSheet : BottomSheetDialogFragment() {
    /**
     * Null until set and not kept in saved state, so a tap does nothing on a sheet the system has
     * recreated.
     */
    private var onDeleteAccountClickListener: AppUtils2.OnDeleteAccountClickListener? = null

    fun setOnDeleteAccountClickListener(listener: AppUtils2.OnDeleteAccountClickListener) {
        onDeleteAccountClickListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The root of the platform simple_list_item_1 layout is a TextView, which is why this cast
        // holds.
        val row = inflater.inflate(android.R.layout.simple_list_item_1, container, false) as TextView
        row.setText(R.string.delete_account_final)
        row.setOnClickListener { onDeleteAccountClickListener?.onDeleteAccountClick() }
        return row
    }

    companion object {
        fun newInstance() = ProfileDetailsOptionsSheet()
    }
}

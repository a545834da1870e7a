package com.fenrevo.fenrevo.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.HeartbeatIconAdapter
import app.util.AppUtils2
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * A sheet to pick the icon shown with the user's heartbeat on the map: a grid of the icons
 * (HeartbeatIconAdapter). The picked icon goes to the listener and the sheet closes.
 */
class HeartbeatIconSheetFragment : BottomSheetDialogFragment() {
    /** One icon offered, by its image address. */
    class HeartbeatIcon(var iconUrl: String?)

    var icons: ArrayList<HeartbeatIcon> = ArrayList()
    var listener: AppUtils2.ItemClickListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(requireContext()).apply {
            layoutManager = GridLayoutManager(context, 4)
            adapter = HeartbeatIconAdapter(icons) { position, icon ->
                listener?.onItemClick(position, icon)
                dismiss()
            }
        }
}

/*
 * Lists affected routes as option rows, each tinted with its route's color and titled by its name,
 * and tracks which routes the user has picked. In removeOnSelect mode a row shows an icon and a
 * plain title, and tapping it takes the route out of the list. Otherwise the row shows a checkbox
 * whose checked state mirrors the selection list. Either tap toggles the route in the selection
 * and reports it to the listener, and clearSelection resets all checkboxes.
 */
package app.adapters

import app.databinding.OptionRowBinding
import app.util.AppUtils

import android.graphics.Color
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.fenrevo.fenrevo.objects.AffectedRoute

class AffectedRoutesAdapter(myDataset: ArrayList<AffectedRoute>, var listener: AppUtils.RouteSelectListener?, private val removeOnSelect: Boolean) : RecyclerView.Adapter<AffectedRoutesAdapter.AffectedRouteViewHolder>() {


    companion object {
        /**
         * Written by every new adapter; each adapter's rows come from its own list.
         */
        private var myDataset = ArrayList<AffectedRoute>()
    }

    /**
     * Empties the selection and rebinds every row so all checkboxes show unchecked.
     */
    fun clearSelection() {
        selectedRoutes.clear()
        notifyDataSetChanged()
    }

    init {
        Companion.myDataset = myDataset
    }

    /**
     * Shadows the companion copy; the row count and binding read this instance's list.
     */
    private val myDataset = myDataset

    class AffectedRouteViewHolder(val binding: OptionRowBinding) : RecyclerView.ViewHolder(binding.root)
    override fun getItemCount(): Int {
        return myDataset.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AffectedRoutesAdapter.AffectedRouteViewHolder {
        val binding = OptionRowBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return AffectedRouteViewHolder(binding)
    }

    /**
     * Membership is tested with contains, so routes are matched by their equals.
     */
    private val selectedRoutes = ArrayList<AffectedRoute>()

    override fun onBindViewHolder(holder: AffectedRouteViewHolder, position: Int) {
        try {
            val affectedObject = myDataset[position]
            var color = affectedObject.routeColor
            // Prefixes "#" when it is absent, so "FF0000" becomes "#FF0000". A null color becomes
            // "#null", which parseColor rejects, sending the bind into the catch below.
            if (color?.contains("#") != true) { color = "#" + affectedObject.routeColor }
            holder.binding.fenrevoOptionValueIcon2.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN)
            // Falls back to the long name when the short name is null or empty; a null long name
            // then shows as "null".
            holder.binding.fenrevoOptionValueTitles.text = if (affectedObject.routeShortName?.isEmpty() != false) { affectedObject.routeLongName.toString() } else affectedObject.routeShortName.toString()
            holder.binding.fenrevoOptionValueIcon1.setOnClickListener {v ->
                println("v = $v")
                // With no listener the tap does nothing, not even a selection change.
                if (listener != null) {
                    if (removeOnSelect) {
                        // Uses the position captured at bind time; the range notify makes the
                        // shifted rows rebind with their new positions.
                        myDataset.removeAt(position)
                        notifyItemRemoved(position)
                        notifyItemRangeChanged(position, myDataset.size)
                    }
                    if (selectedRoutes.contains(affectedObject))
                        selectedRoutes.remove(affectedObject)
                    else
                        selectedRoutes.add(affectedObject)
                    // Receives the list after any removal, so in removeOnSelect mode the picked
                    // route is no longer in it.
                    listener?.onRouteSelected(position, affectedObject, myDataset)
                }
            }
            holder.binding.fenrevoOptionValueCheckbox.setOnClickListener {v ->
                println("v = $v")
                if (listener != null) {
                    if (removeOnSelect) {
                        myDataset.removeAt(position)
                        notifyItemRemoved(position)
                        notifyItemRangeChanged(position, myDataset.size)
                    }
                    if (selectedRoutes.contains(affectedObject))
                        selectedRoutes.remove(affectedObject)
                    else
                        selectedRoutes.add(affectedObject)
                    listener?.onRouteSelected(position, affectedObject, myDataset)
                }
            }
            if (removeOnSelect){
                holder.binding.fenrevoOptionValueTitle.text = affectedObject.tripHeadSign
                holder.binding.fenrevoOptionValueIcon1.visibility = View.VISIBLE
                holder.binding.fenrevoOptionValueTitle.visibility = View.VISIBLE
                holder.binding.fenrevoOptionValueCheckbox.visibility = View.GONE
            }
            else {
                holder.binding.fenrevoOptionValueCheckbox.text = affectedObject.tripHeadSign
                holder.binding.fenrevoOptionValueIcon1.visibility = View.GONE
                holder.binding.fenrevoOptionValueTitle.visibility = View.GONE
                holder.binding.fenrevoOptionValueCheckbox.visibility = View.VISIBLE
            }
            // Set on every bind because rows are recycled; the checkbox is only shown outside
            // removeOnSelect mode.
            holder.binding.fenrevoOptionValueCheckbox.isChecked = selectedRoutes.contains(affectedObject)
        } catch(e: Exception) {
            e.printStackTrace()
        }
    }
}

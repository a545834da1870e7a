/*
 * Lists transport options from a JSONArray as radio buttons with icons, and tracks at most one
 * checked row in selectedPosition, where -1 means none. With showTransportType, each item's text
 * and icon come from its nested transport_type object. Otherwise they come from the item itself,
 * and selectable decides whether rows are enabled and coloured normally or greyed out. A click
 * toggles the selection, asks RecyclerView to rebind the old and new rows, and reports the option,
 * the new position and listType to the listener.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.databinding.ItemTransportBinding
import app.util.AppUtils2
import app.util.UiHelpers
import org.json.JSONArray
import org.json.JSONObject

class TransportAdapter(
    var items: JSONArray?,
    var showTransportType: Boolean,
    private val listener: AppUtils2.OnFuelOptionSelectedListener?,
    private var selectable: Boolean,
    private val listType: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder?>() {

    /**
     * Index of the checked row, or -1 when nothing is checked; onBindViewHolder compares each row
     * against it to set its radio button.
     */
    var selectedPosition: Int = -1

    override fun getItemCount(): Int {
        // A null items array shows an empty list.
        return (if ((items != null)) (items!!.length()) else 0)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val binding: ItemTransportBinding = ItemTransportBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return TransportViewHolder(binding)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val context = holder.itemView.context
        val transportViewHolder = holder as TransportViewHolder
        // Reads the row by adapterPosition rather than the position argument. A missing key makes
        // getJSONObject or getString throw JSONException.
        val jsonObject: JSONObject? = items?.getJSONObject(transportViewHolder.adapterPosition)
        val binding = transportViewHolder.binding
        binding.radioButton.isChecked =
            selectedPosition == transportViewHolder.adapterPosition
        if (showTransportType) {
            val transport = jsonObject?.getJSONObject("transport_type")
            binding.radioButton.text = transport?.getString("name")
            binding.img.setColorFilter(ContextCompat.getColor(context, R.color.color_primary))

            val iconName = transport?.getString("flat_icon")
            UiHelpers.loadImageUrl(iconName, binding.img, context)
        } else {
            binding.radioButton.isEnabled = selectable
            if (selectable) {
                binding.radioButton.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.color_primary
                    )
                )
                binding.img.setColorFilter(ContextCompat.getColor(context, R.color.color_primary))
            } else {
                binding.radioButton.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.disabled_color
                    )
                )
                binding.img.setColorFilter(ContextCompat.getColor(context, R.color.disabled_color))

                // selectable is false here, so every bound row is unchecked and any stored
                // selection is dropped.
                binding.radioButton.isChecked = selectable
                selectedPosition = -1
            }

            binding.radioButton.text = jsonObject?.getString("name")
            val iconName = jsonObject?.getString("icon")
            UiHelpers.loadImageUrl(iconName, binding.img, context)
        }
        binding.radioButton.setOnClickListener { view ->
            this.onItemClick(
                holder, jsonObject, view
            )
        }
    }

    /**
     * Toggles the selection. Clicking row 2 while row 0 is checked sets selectedPosition to 2 and
     * rebinds rows 0 and 2; clicking the checked row again sets it to -1. The listener receives
     * the option with the resulting position either way, so -1 signals deselection.
     */
    private fun onItemClick(holder: RecyclerView.ViewHolder, option: JSONObject?, view: View) {
        val previousSelectedPosition = selectedPosition

        if (previousSelectedPosition != holder.adapterPosition) {
            // The selected position has changed
            selectedPosition = holder.adapterPosition

            // Update the UI for the previously selected item
            notifyItemChanged(previousSelectedPosition)

            // Update the UI for the newly selected item
            notifyItemChanged(selectedPosition)
        } else {
            // Clicking on the same item to deselect it
            selectedPosition = -1

            // Update the UI for the deselected item
            notifyItemChanged(previousSelectedPosition)
        }

        // Notify the listener of the current selection
        listener?.onOptionSelected(option, selectedPosition, listType)
    }

    /**
     * Redraws every row because the enabled state and colours are applied only in
     * onBindViewHolder.
     */
    fun setSelectable(selectable: Boolean) {
        this.selectable = selectable
        notifyDataSetChanged()
    }

    class TransportViewHolder(
        val binding: ItemTransportBinding
    ) : RecyclerView.ViewHolder(
        binding.root
    )
}

/*
 * Shows a single-choice list of options from a JSON array, each row a radio button with text,
 * where tapping the chosen row again clears it. selectedPosition holds the chosen index, or -1
 * when nothing is chosen, and each bind sets the row's radio from it. The radio and row click
 * handlers both go through selectOption, which updates the index and tells the listener.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.databinding.RadioOptionBinding
import app.util.AppUtils2
import org.json.JSONArray
import org.json.JSONObject

class OptionAdapter2(
    private val options: JSONArray,
    private val listener: AppUtils2.OptionSelectionListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var selectedPosition = -1

    private fun selectOption(
        position: Int,
        viewHolder: PlaceOptionViewHolder,
        option: JSONObject
    ) {
        // Reads the radio's state after the click. The row handler flips it first, and tapping an
        // already checked radio leaves it checked, so both paths reach this branch for the
        // selected row and uncheck it.
        if (position == selectedPosition) {
            //same option is selected, so clear it.
            viewHolder.radioButton.isChecked = false
            selectedPosition = -1
        } else {
            //other option is selected, so update.
            selectedPosition = position
            // Rebinding every row unchecks the previous choice. For example, with row 0 chosen,
            // tapping row 2 sets the index to 2 and row 0 is redrawn unchecked.
            notifyDataSetChanged()
        }
        // The listener gets the radio's state at this moment: true for a new choice, false when
        // the choice is cleared.
        listener?.onOptionSelected(position, option, viewHolder.radioButton.isChecked)
    }

    override fun getItemCount(): Int {
        return options.length()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as PlaceOptionViewHolder
        val context: Context = holder.itemView.context
        // Each element must be an object whose option key holds an object with its own option key;
        // any other shape throws here.
        val option = options.opt(position) as JSONObject
        viewHolder.optionText.text = ((option["option"] as JSONObject)["option"]).toString()
        viewHolder.radioButton.isChecked = (selectedPosition == position)

        viewHolder.radioButton.setOnClickListener { view -> onOptionClicked(this, position, holder, option, view) }
        viewHolder.itemView.setOnClickListener { view -> onOptionRowClicked(holder, this, position, option, view) }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): RecyclerView.ViewHolder {
        val binding = RadioOptionBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return PlaceOptionViewHolder(binding)
    }

    companion object {
        @Suppress("UNUSED_PARAMETER")
        @JvmStatic
        private fun onOptionClicked(
            adapter: OptionAdapter2,
            position: Int, holder: RecyclerView.ViewHolder,
            option: JSONObject, view: View
        ) {
            adapter.selectOption(position, holder as PlaceOptionViewHolder, option)
        }

        @Suppress("UNUSED_PARAMETER")
        @JvmStatic
        private fun onOptionRowClicked(
            holder: RecyclerView.ViewHolder, adapter: OptionAdapter2,
            position: Int, option: JSONObject, view: View
        ) {
            val viewHolder = holder as PlaceOptionViewHolder
            viewHolder.radioButton.isChecked = !viewHolder.radioButton.isChecked
            adapter.selectOption(position, viewHolder, option)
        }
    }
}

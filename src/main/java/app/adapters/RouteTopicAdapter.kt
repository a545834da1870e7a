/*
 * Lists plain text options and reports a tapped option and its position through
 * OptionsCallback.onOptionSelected. The options sit in the companion's items, shared by every
 * instance and replaced whenever a new adapter is built.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.databinding.StringItemBinding
import app.util.AppUtils2.OptionsCallback

class RouteTopicAdapter(options: ArrayList<String>, callback: OptionsCallback) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var onClickListener = callback
    init {
        items = options
    }

    class StringViewHolder(var binding: StringItemBinding) : RecyclerView.ViewHolder(binding.root)

    private fun onItemClick(viewHolder: RecyclerView.ViewHolder, view: View){
        val holder = viewHolder as StringViewHolder
        val position = holder.adapterPosition
        /**
         * Skips clicks that arrive after the row was removed or while the data is being updated.
         */
        if (position == RecyclerView.NO_POSITION) return
        onClickListener.onOptionSelected(items[position], position )

    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as StringViewHolder

        // Reads adapterPosition instead of the position argument; either way the index goes into
        // the shared items list.
        viewHolder.binding.optionText.text = items[viewHolder.adapterPosition]

        holder.binding.root.setOnClickListener {
            onItemClick(holder, it)

        }
    }

    companion object {
        var items: List<String> = ArrayList()
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val binding = StringItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return StringViewHolder(binding)

    }

    override fun getItemCount(): Int {
        return items.size
    }
}

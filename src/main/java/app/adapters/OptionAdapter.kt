/*
 * Shows a list of options as text chips whose look depends on whether each option is selected.
 * Each option is a map that must contain "name" as a String and "selected" as a Boolean; otherwise
 * the casts in onBindViewHolder throw. The adapter never changes "selected" itself, so the
 * listener has to update the map and tell the adapter to redraw before a new selection appears.
 */
package app.adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.databinding.SingleTextBinding
import app.util.AppUtils2.ItemClickListener

class OptionAdapter(
    private val options: ArrayList<HashMap<String, Any>>,
    private val onRecyclerItemClicked: ItemClickListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class OptionViewHolder(val binding: SingleTextBinding) :
        RecyclerView.ViewHolder(binding.root) {
        val textView: TextView = binding.text
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = SingleTextBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return OptionViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as OptionViewHolder
        val context = holder.itemView.context
        val option = options[position]
        viewHolder.textView.text = option["name"] as String
        // Both branches set the text color and the background, so a recycled row never keeps the
        // look of its previous option.
        if (option["selected"] as Boolean) {
            viewHolder.textView.setTextColor(Color.WHITE)
            holder.itemView.background = ContextCompat.getDrawable(context, R.drawable.button_primary)
        }
        else{
            // Unselected options use the text_intense color with the secondary button background.
            viewHolder.textView.setTextColor(context.resources.getColor(R.color.text_intense))
            holder.itemView.background = ContextCompat.getDrawable(context, R.drawable.button_secondary)
        }
        // The listener gets the position from bind time together with the option's map.
        holder.itemView.setOnClickListener { v: View? ->
            onRecyclerItemClicked.onItemClick(
                position,
                option
            )
        }
    }

    override fun getItemCount(): Int {
        return options.size
    }
}

/*
 * Shows a list of durations, each given as a map, as text rows and reports taps to an optional
 * listener. The list is kept in the companion object, so the most recently built adapter decides
 * what every instance shows. A tap goes through the companion function onDurationClick, which
 * passes the bound position and the map on to the listener.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.databinding.TextItemBinding
import app.util.AppUtils2.ItemClickListener

class DurationAdapter(
    myDataset: ArrayList<HashMap<String, Any>>,
    private val onDurationClicked: ItemClickListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder?>() {
    class DurationViewHolder(val binding: TextItemBinding) :
        RecyclerView.ViewHolder(binding.root)

    init {
        /**
         * This replaces the shared list for all instances, not just this one.
         */
        durations = myDataset
    }

    override fun getItemCount(): Int {
        return durations.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DurationViewHolder {
        val binding = TextItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return DurationViewHolder(binding)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindDuration(holder as DurationViewHolder, position)
    }

    fun bindDuration(holder: DurationViewHolder, position: Int) {
        val duration = durations[position]
        // The label is only set when the map has a "name" key, and its value must be a
        // CharSequence or the cast throws.
        if (duration.containsKey("name")) {
            holder.binding.name.text = duration["name"] as CharSequence?
        }
        // The lambda keeps the position from bind time, not the holder's current adapter position.
        holder.binding.root.setOnClickListener { v: View? ->
            onDurationClick(
                this@DurationAdapter, position, duration, v!!
            )
        }
    }

    companion object {
        var durations = ArrayList<HashMap<String, Any>>()
        fun onDurationClick(adapter: DurationAdapter, position: Int, duration: HashMap<String, Any>, v: View?) {
            println("v = $v")
            val onDurationClicked = adapter.onDurationClicked
            // When no listener was given, the tap is only printed.
            onDurationClicked?.onItemClick(position, duration)
        }
    }
}

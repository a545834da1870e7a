/*
 * Lists flag reasons, each held as a map, showing the value under name_es and reporting row clicks
 * to the supplied listener with the row's position and map.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.databinding.LinearTextBinding
import app.util.AppUtils2

class FlagReasonAdapter(private val flagReasons: ArrayList<HashMap<String, Any>>, private val onRecyclerItemClicked: AppUtils2.ItemClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return flagReasons.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // A missing name_es key shows as the text null, because the lookup yields null before
        // toString is called.
        val flagReason = flagReasons[position]
        (holder as FlagReasonViewHolder).nameView.text = flagReason["name_es"].toString()
        // The position is captured at bind time, so it stays what it was when the row was last
        // bound.
        holder.itemView.setOnClickListener { v -> onFlagReasonClicked(this, position, flagReason, v) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val binding = LinearTextBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return FlagReasonViewHolder(binding)
    }

    companion object {
        @Suppress("UNUSED_PARAMETER")
        @JvmStatic
        private fun onFlagReasonClicked(self: FlagReasonAdapter, position: Int, flagReason: HashMap<String, Any>, view: View) {
            // Passes the adapter's own map entry, so the listener sees the same object held in the
            // list.
            self.onRecyclerItemClicked.onItemClick(position, flagReason)
        }
    }

    class FlagReasonViewHolder(val binding: LinearTextBinding) : RecyclerView.ViewHolder(binding.root) {
        val nameView: TextView = binding.flagReasonName
    }
}

/*
 * Binds a list of string-keyed maps to a RecyclerView. Each row shows the map's "name" value, and
 * tapping the row passes the whole map to the click listener.
 */
package app.adapters

import app.databinding.AcquisitionChannelItemBinding
import app.util.AppUtils2

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

class AcquisitionChannelAdapter(myDataset: ArrayList<HashMap<String, Any>>, private val onClickListener: AppUtils2.ItemClickListener2) : RecyclerView.Adapter<AcquisitionChannelAdapter.AcquisitionChannelViewHolder>() {

    companion object {
        /**
         * Kept in the companion, so every instance reads the list most recently passed to any
         * constructor.
         */
        private var myDataset = ArrayList<HashMap<String, Any>>()
    }

    init {
        Companion.myDataset = myDataset
    }

    class AcquisitionChannelViewHolder(val binding: AcquisitionChannelItemBinding) : RecyclerView.ViewHolder(binding.root)

    override fun getItemCount(): Int {
        return myDataset.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AcquisitionChannelViewHolder {
        val binding = AcquisitionChannelItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return AcquisitionChannelViewHolder(binding)
    }

    override fun onBindViewHolder(holder: AcquisitionChannelViewHolder, position: Int) {
        val acquisitionChannel = myDataset[position]
        // A missing "name" key casts to null and leaves the text empty; a non-String value throws
        // ClassCastException.
        holder.binding.name.text = acquisitionChannel["name"] as String?
        holder.itemView.setOnClickListener {
            onClickListener.onItemClick(acquisitionChannel)
        }
    }
}

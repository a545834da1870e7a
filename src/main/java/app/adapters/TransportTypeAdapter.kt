/*
 * Lists transport types by name and draws the one whose id matches selectedTypeId in
 * selectedColor. Each row reports taps to the optional ItemClickListener; the selection is fixed
 * at construction, so moving the highlight needs a new adapter.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.databinding.TextItemBinding
import app.util.AppUtils2.ItemClickListener
import com.fenrevo.fenrevo.objects.TransportType

class TransportTypeAdapter(
    private val transportTypes: ArrayList<TransportType>,
    private val selectedTypeId: Int,
    private val selectedColor: Int,
    private val listener: ItemClickListener?
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return transportTypes.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        with(holder as TransportTypeViewHolder) {
            val transportType = transportTypes[position]
            // Other rows get the colours captured when the holder was created, which undoes a
            // highlight left on a recycled view.
            if (transportType.transportTypeId == selectedTypeId) {
                binding.name.setTextColor(selectedColor)
            } else {
                binding.name.setTextColor(defaultTextColors)
            }
            binding.name.text = transportType.name
            // The listener gets the position captured at bind time; with a null listener a tap
            // only prints the view.
            binding.root.setOnClickListener { v ->
                println("v = $v")
                listener?.onItemClick(position, transportType)
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {

        // create a new view
        val binding: TextItemBinding = TextItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return TransportTypeViewHolder(binding)
    }

    class TransportTypeViewHolder(val binding: TextItemBinding) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Read once, before any bind changes the text colour, so it holds the layout's own
         * colours.
         */
        val defaultTextColors = binding.name.textColors
    }

}

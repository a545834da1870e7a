/*
 * Lists map options, each a map holding "name" for the row text and "key" for a numeric id, and
 * highlights the row whose key equals the selected value. A tap passes the row's position and map
 * to the listener, if one was given.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.databinding.TextItemBinding
import app.util.AppUtils2.ItemClickListener

class MapItemAdapter(myDataset: ArrayList<HashMap<String,String>>, currentMapState:Float, highlightColor:Int, clickListener: ItemClickListener?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val onClickListener = clickListener
    private var selectedKey: Float = 0F
    private var highlightColor: Int = 0
    private var items = arrayListOf<HashMap<String, String>>()
    init{
        items=myDataset
        selectedKey = currentMapState
        // All three values belong to this instance; building a new adapter leaves existing ones as
        // they were.
        this.highlightColor = highlightColor
    }

    class MapItemViewHolder(var binding: TextItemBinding) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Captured when the holder is built, before any highlight, so later binds can restore the
         * original colors.
         */
        val defaultTextColors = binding.name.textColors
    }

    private fun onItemClick(position: Int, item: HashMap<String,String>, view:View) {
        println("v = $view")
        if(onClickListener!=null){
            onClickListener.onItemClick(position, item)
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val binding = TextItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return MapItemViewHolder(binding)
    }


    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        val item = items[position]
        val viewHolder = holder as MapItemViewHolder
        // The color is reset first because holders are reused; without it, a row bound into the
        // highlighted row's holder would keep the highlight.
        viewHolder.binding.name.setTextColor(viewHolder.defaultTextColors)
        if(item.containsKey("key")){
            // "key" is parsed as a Float and compared exactly: "2" matches 2F, while non-numeric
            // text throws NumberFormatException.
            if(item["key"]?.toFloat() == selectedKey) {
                viewHolder.binding.name.setTextColor(highlightColor)
            }
        }
        if(item.containsKey("name")) {
            viewHolder.binding.name.text = item["name"]
        }

        // Captures the position passed to this bind, not adapterPosition.
        holder.binding.root.setOnClickListener{
            onItemClick(position, item, it)
        }


    }

}

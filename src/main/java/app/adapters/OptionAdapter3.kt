/*
 * Shows option rows from a list of string-keyed maps, writing each map's "name" into the row text
 * and coloring the row whose "key" matches the selected key. Constructor values are kept in
 * private fields that drive binding and are also copied into companion fields shared by every
 * instance, which a newer adapter overwrites. A click passes the row position and its map to the
 * ItemClickListener.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.util.AppUtils2.ItemClickListener
import java.util.HashMap

class OptionAdapter3(
    myDataset: ArrayList<HashMap<String, Any>>,
    selectedKey: Int,
    selectedColor: Int,
    itemClickListener: ItemClickListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        var items = ArrayList<HashMap<String, Any>>()
        var selectedKey = 0
        var selectedColor = 0
    }

    private var listener: ItemClickListener? = null
    private val ownItems: ArrayList<HashMap<String, Any>> = myDataset
    private val ownSelectedKey: Int = selectedKey
    private val ownSelectedColor: Int = selectedColor

    init {
        items = myDataset
        OptionAdapter3.selectedKey = selectedKey
        OptionAdapter3.selectedColor = selectedColor
        listener = itemClickListener
    }

    class MapItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameText: TextView = view.findViewById(R.id.item_name)
        /**
         * Captured when the holder is created, before any highlight, so a recycled row that was
         * colored can be reset to its original colors.
         */
        val defaultColors = nameText.textColors
        val rootView: View = view
    }

    override fun getItemCount(): Int {
        return ownItems.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = ownItems[position]

        val itemHolder = holder as MapItemViewHolder
        val key = item["key"] as String?

        if (item.containsKey("key") && key != null && key.toInt() == ownSelectedKey) {
            itemHolder.nameText.setTextColor(ownSelectedColor)
        } else {
            itemHolder.nameText.setTextColor(itemHolder.defaultColors)
        }

        if (item.containsKey("name")) {
            itemHolder.nameText.text = item["name"] as CharSequence?
        }

        itemHolder.rootView.setOnClickListener { view ->
            println("v = $view");
            onItemClick(position, item, view)
        }
    }

    private fun onItemClick(position: Int, item: HashMap<String, Any>, v: View) {
        listener?.onItemClick(position, item);
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return MapItemViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.om_action_row_item, parent, false)
        )
    }
}

/*
 * Shows occupancy choices as rows with a radio button, leaving one selected after each tap. The
 * selected flag lives in each OccupancyItem, so the caller's list is changed in place. A tap
 * clears every flag, sets the tapped one, rebinds all rows and then reports the item to the
 * listener, which therefore sees it already selected.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.databinding.OccupancyItemBinding
import app.util.AppUtils2.ItemClickListener
import com.fenrevo.fenrevo.activities.OccupancySurveyActivity

class OccupancyAdapter(items : ArrayList<OccupancySurveyActivity.OccupancyItem>, clickListener: ItemClickListener):RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val items = items
    private val onClickListener = clickListener

    class OccupancyViewHolder(val binding: OccupancyItemBinding) :  RecyclerView.ViewHolder(binding.root){
        val title: TextView = binding.title
        val subtitle: TextView = binding.subtitle
        val icon: ImageView = binding.icon
        val radioButton: RadioButton = binding.radioButton

    }

    // Only one item can be selected at a time.
    private fun onItemClick(position: Int, view: View){
        for(item in items) {
            item.isSelected = false
        }
        items[position].isSelected = true
        // A full refresh is needed because the previously selected row, wherever it is, must
        // redraw its radio button unchecked.
        notifyDataSetChanged()
        onClickListener.onItemClick(position, items[position])
    }


    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        val viewHolder = holder as OccupancyAdapter.OccupancyViewHolder
        viewHolder.title.setText(items[position].title)
        viewHolder.subtitle.setText(items[position].subtitle)
        // icon is used as a drawable resource id.
        viewHolder.icon.setImageResource(items[position].icon)
        // The checked state is set on every bind, so a recycled row never keeps another item's
        // check.
        viewHolder.radioButton.setChecked(items[position].isSelected)

        viewHolder.binding.root.setOnClickListener {
            onItemClick(position, it)
        }



    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val binding = OccupancyItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return OccupancyAdapter.OccupancyViewHolder(binding)
    }
}

package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.R
import com.facebook.drawee.view.SimpleDraweeView
import com.fenrevo.fenrevo.dialogs.HeartbeatIconSheetFragment
import app.util.AppUtils2.ItemClickListener

class HeartbeatIconAdapter(
    myDataset: ArrayList<HeartbeatIconSheetFragment.HeartbeatIcon>,
    icon_click_listener: ItemClickListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Shared by all instances, so each new adapter replaces it with its own icon list.
     */
    companion object{
        var heartbeatIcons = ArrayList<HeartbeatIconSheetFragment.HeartbeatIcon>()
    }

    init {
        heartbeatIcons = myDataset
    }

    private val icons = myDataset

    /**
     * Stays null when no listener is passed, and clicks then do nothing.
     */
    private var listener: ItemClickListener? = null

    init {
        this.listener = icon_click_listener
    }

    class IconViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val iconView: SimpleDraweeView = view.findViewById(R.id.heartbeat_icon)
        val rootView: View = view
    }

    override fun getItemCount(): Int {
        return icons.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val iconHolder = holder as IconViewHolder
        iconHolder.iconView.setImageURI(icons[position].iconUrl)

        // The position is captured at bind time, and the click reports the item at that index in
        // this adapter's list as it is at click time.
        iconHolder.rootView.setOnClickListener{ view -> onIconClick(position, view)}
    }

    private fun onIconClick(position: Int, view: View){
        listener?.onItemClick(position, icons[position])
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return IconViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.heartbeat_icon_list_item, parent, false)
        )
    }
}

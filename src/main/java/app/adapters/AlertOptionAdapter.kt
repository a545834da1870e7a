/*
 * Shows each entry of a JSON array of alert options as a row with a label and an icon, and reports
 * the tapped option's type to an optional listener. The array is read by position on every bind,
 * so rows reflect the array as it is at bind time. Each option object supplies a "text" field for
 * the label. Its "type" field both picks the icon and is the value passed back on click.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.databinding.AlertOptionItemBinding
import app.util.AppUtils2
import org.json.JSONArray

class AlertOptionAdapter(private val options: JSONArray, private val listener: AppUtils2.OptionSelectedListener?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Caches the icon and label views from the inflated binding so binding a row does not look
     * them up again.
     */
    class AlertOptionViewHolder(binding: AlertOptionItemBinding) : RecyclerView.ViewHolder(binding.root) {
        private val binding: AlertOptionItemBinding
        var iconView: ImageView
        var textView: TextView

        init {
            this.binding = binding
            iconView = binding.imIcon
            textView = binding.tvOption
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val binding: AlertOptionItemBinding = AlertOptionItemBinding.inflate(LayoutInflater.from(viewGroup.getContext()), viewGroup, false)
        return AlertOptionViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return options.length()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder creates only this holder type.
        val alertOptionViewHolder = holder as AlertOptionViewHolder
        val option = options.optJSONObject(position)
        alertOptionViewHolder.textView.setText(option.optString("text"))
        // A type not listed here clears the icon view.
        when (option.optString("type")) {
            "asked_cancel" -> alertOptionViewHolder.iconView.setImageResource(R.drawable.modal_icon_4)
            "couldnt_find_driver" -> alertOptionViewHolder.iconView.setImageResource(R.drawable.modal_icon_3)
            "driver_arrived_early" -> alertOptionViewHolder.iconView.setImageResource(R.drawable.modal_icon_6)
            "driver_wont_come" -> alertOptionViewHolder.iconView.setImageResource(R.drawable.modal_icon_7)
            "other" -> alertOptionViewHolder.iconView.setImageResource(R.drawable.modal_icon_8)
            "waited_too_long" -> alertOptionViewHolder.iconView.setImageResource(R.drawable.modal_icon_2)
            else -> alertOptionViewHolder.iconView.setImageDrawable(null)
        }
        // The click listener is replaced on every bind, so a recycled holder reports the type of
        // the option it currently shows. With a null listener a tap does nothing.
        alertOptionViewHolder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                listener?.onOptionSelected(option.optString("type"))
            }
        })
    }
}

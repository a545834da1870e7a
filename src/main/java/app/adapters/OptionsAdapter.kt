/*
 * Shows a JSONArray of options as single-choice radio rows and keeps the selection inside the
 * array itself as a "selected" flag on each object. A click clears every flag, sets the clicked
 * one, rebinds all rows and reports that object to the OnOptionClickListener. Rows slide in while
 * the array differs from previousOptions, which is set to the array once the last row binds.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import androidx.recyclerview.widget.RecyclerView
import app.databinding.OptionRowBinding
import app.util.AppUtils2.OnOptionClickListener
import org.json.JSONArray

class OptionsAdapter() : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private lateinit var options: JSONArray
    lateinit var context: Context
    lateinit var onClickListener: OnOptionClickListener
    var previousOptions = JSONArray()

    /**
     * No notify call here; a newly set array also differs from previousOptions, so its rows slide
     * in on their next bind.
     */
    fun setOptions(options: JSONArray) {
        this.options = options
    }

    constructor(options: JSONArray, onClickListener: OnOptionClickListener) : this() {
        this.onClickListener = onClickListener
        this.options = options
    }

    class OptionViewHolder(val binding: OptionRowBinding) :
        RecyclerView.ViewHolder(binding.root) {

        val routeLayout = binding.fenrevoOptionValueTitlesLayout
        val checkBox = binding.fenrevoOptionValueCheckbox
        val radioButton = binding.fenrevoOptionValueIcon
    }

    /**
     * options must be set, through setOptions or the secondary constructor, before the
     * RecyclerView asks for the count, or the lateinit access throws.
     */
    override fun getItemCount(): Int {
        return options.length()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val optionHolder = holder as OptionViewHolder
        context = optionHolder.checkBox.context

        optionHolder.routeLayout.visibility = View.GONE
        optionHolder.checkBox.visibility = View.GONE

        optionHolder.radioButton.visibility = View.VISIBLE

        optionHolder.radioButton.text = options.getJSONObject(position).getString("option_name")
        // Objects without "selected" show unchecked; those with it take its boolean below, so
        // {"selected": false} also shows unchecked.
        optionHolder.radioButton.isChecked = options.getJSONObject(position).has("selected") == true

        if (options.getJSONObject(position).has("selected")) {
            optionHolder.radioButton.isChecked = options.getJSONObject(position)
                .getBoolean("selected")
        }
        optionHolder.radioButton.setOnClickListener {

            for (i in 0 until options.length()) {
                options.getJSONObject(i).put("selected", false)
            }
            options.getJSONObject(position).put("selected", true)
            this.notifyDataSetChanged()

            // Set before the posted rebind runs, so the rows redrawn after a click are not
            // animated again.
            previousOptions = this.options
            onClickListener.onOptionClick(options.getJSONObject(position))
        }

        // slide the rows in while the options list is new
        if (previousOptions != options) {
            slideIn(holder.itemView)
            if (position == options.length() - 1) {
                previousOptions = this.options
            }
        }
    }

    /**
     * Hides the row now; ShowOnAnimationEndListener makes it visible again once the 500 ms slide
     * ends.
     */
    private fun slideIn(v: View) {
        v.visibility = View.GONE
        val animation = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left)
        animation.duration = 500
        v.startAnimation(animation)
        animation.setAnimationListener(ShowOnAnimationEndListener(v))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val binding = OptionRowBinding.inflate(
            LayoutInflater.from(parent.context),
            parent, false
        )
        return OptionViewHolder(binding)
    }
}

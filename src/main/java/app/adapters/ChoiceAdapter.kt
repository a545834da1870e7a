/*
 * Lists three fixed preference strings and colors the one whose string resource id equals
 * selectedOption with highlightColor. bindOption sets each row's color, text and click handler. A
 * tap goes through onChoiceClick to the listener with the row position and the string id. The ids
 * live in a companion array that every construction overwrites, so all instances share it.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.databinding.ChoiceItemBinding
import app.util.AppUtils2

class ChoiceAdapter(
        private val selectedOption: Int,
        private val highlightColor: Int,
        private val listener: AppUtils2.ItemClickListener?
) : RecyclerView.Adapter<ChoiceAdapter.ChoiceViewHolder>() {
    /**
     * defaultColors captures the layout's original text colors so a recycled row can be reset
     * after being highlighted.
     */
    class ChoiceViewHolder(binding: ChoiceItemBinding) : RecyclerView.ViewHolder(binding.root) {
        var binding: ChoiceItemBinding
        val defaultColors = binding.choiceText.textColors

        init {
            this.binding = binding
        }
    }

    companion object {
        lateinit var mDataset: IntArray
    }

    init {
        mDataset = intArrayOf(
            R.string.preferencia_recomendada,
            R.string.preferencia_mas_barato,
            R.string.preferencia_menos_caminado
        )
    }

    fun bindOption(choiceViewHolder: ChoiceViewHolder, position: Int) {
        // The position indexes the fixed array, so only positions 0 to 2 are valid.
        val textRes: Int = mDataset.get(position)
        // Selection is matched by resource id, not by position. For example, passing the id of the
        // cheapest option highlights row 1.
        if (textRes == selectedOption) {
            choiceViewHolder.binding.choiceText.setTextColor(highlightColor)
        } else {
            choiceViewHolder.binding.choiceText.setTextColor(choiceViewHolder.defaultColors)
        }
        choiceViewHolder.binding.choiceText.setText(choiceViewHolder.binding.getRoot().getContext().getString(textRes))
        choiceViewHolder.binding.getRoot().setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                onChoiceClick(this@ChoiceAdapter, position, textRes, view)
            }
        })
    }

    /**
     * Prints the clicked view to standard output, then forwards the position and string id to the
     * listener if one was given.
     */
    private fun onChoiceClick(choiceAdapter: ChoiceAdapter, position: Int, textRes: Int, view: View?) {
        println("v = $view");
        val itemClickListener: AppUtils2.ItemClickListener? = choiceAdapter.listener
        if (itemClickListener != null) {
            itemClickListener.onItemClick(position, textRes)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChoiceViewHolder {
        return ChoiceViewHolder(ChoiceItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(choiceViewHolder: ChoiceViewHolder, position: Int) {
        bindOption(choiceViewHolder, position)
    }

    override fun getItemCount(): Int {
        return mDataset.size
    }
}

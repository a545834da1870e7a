/*
 * Holds a RadioOptionBinding for one list row and exposes its option TextView and RadioButton so
 * an adapter can fill them.
 */
package app.adapters

import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.databinding.RadioOptionBinding

class PlaceOptionViewHolder(binding: RadioOptionBinding) :
    RecyclerView.ViewHolder(binding.root) {
    val binding: RadioOptionBinding = binding
    var optionText: TextView = binding.tvOption
    var radioButton: RadioButton = binding.radiobutton
}

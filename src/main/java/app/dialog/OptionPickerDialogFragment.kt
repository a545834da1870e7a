/*
 * Shows a bottom sheet of measurement units, passes the tapped unit as a map to listener, then
 * closes. onCreateView builds one map per entry of the localized measurements array, taking name
 * from that array and key from the same index in measurements_en. It gives the maps to
 * OptionAdapter3 together with selectedPosition and a background color. selectedPosition is read
 * only when the view is created, so it must be set first; listener is read at tap time.
 */
package app.dialog

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.adapters.OptionAdapter3
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

@Suppress("UNUSED_PARAMETER")
class OptionPickerDialogFragment : BottomSheetDialogFragment() {
  private lateinit var adapter: OptionAdapter3
  /**
   * When this is null, a tap only closes the sheet.
   */
  var listener: OnOptionSelectedListener? = null
  /**
   * Index of the row to highlight; it is read once, when the adapter is built.
   */
  var selectedPosition = 0

  private fun onOptionPicked(position: Int, item: Any?) {
    listener?.onSelected(item as HashMap<*, *>)
    dismiss()
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val rootView = inflater.inflate(R.layout.recycler_layout, container, false)
    val picker = rootView.findViewById<ImageView>(R.id.second_image)
    picker.setImageResource(R.drawable.unit_picker)
    val pickerTitle = rootView.findViewById<TextView>(R.id.title_text)
    pickerTitle.setText(R.string.unit_picker)
    val recyclerView = rootView.findViewById<RecyclerView>(R.id.recycler_view)
    val options = ArrayList<HashMap<String, Any>>()
    val optionNames = resources.getStringArray(R.array.measurements)
    val optionKeys = resources.getStringArray(R.array.measurements_en)
    // The localized names drive the loop, so measurements_en needs at least as many entries or the
    // key lookup throws.
    for (optionIndex in optionNames.indices) {
      val option = HashMap<String, Any>()
      option["key"] = optionKeys[optionIndex]
      option["name"] = optionNames[optionIndex]
      options.add(option)
    }
    // This color goes to the adapter along with selectedPosition.
    val selectedBackground = resources.getColor(R.color.background)
    adapter = OptionAdapter3(options, selectedPosition, selectedBackground) { position, item ->
      onOptionPicked(position, item)
    }
    recyclerView.adapter = adapter
    return rootView
  }

  companion object {
    fun newInstance(): OptionPickerDialogFragment {
      return OptionPickerDialogFragment()
    }
  }

  interface OnOptionSelectedListener {
    fun onSelected(option: HashMap<*, *>)
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    (requireView().parent as View).setBackgroundColor(Color.TRANSPARENT)
  }
}

/*
 * Shows a bottom sheet listing flag reasons, passes the tapped reason to a listener, then closes
 * itself. newInstance stores the title, the reasons and the listener in companion fields rather
 * than on the instance, so every instance shares them, and they must be set before onCreateView
 * reads them. onCreateView hides the second image, turns the third image into a close button, and
 * hands the reasons to a FlagReasonAdapter. The adapter's click callback goes through
 * onReasonPicked.
 */
package app.dialog

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.adapters.FlagReasonAdapter
import app.databinding.RecyclerLayoutBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class FlagReasonDialogFragment : BottomSheetDialogFragment() {
  private lateinit var adapter: FlagReasonAdapter
  private lateinit var binding: RecyclerLayoutBinding

  interface OnReasonSelectedListener {
    fun onReasonSelected(selectedItem: HashMap<*, *>?)
  }

  @Suppress("UNUSED_PARAMETER")
  private fun onCloseClicked(view: View) {
    dismiss()
  }

  @Suppress("UNUSED_PARAMETER", "RedundantSuppression")
  private fun onReasonPicked(position: Int, itemObject: Any?) {
    // The adapter's item is cast back to a map before being handed on; an item that is not a
    // HashMap throws ClassCastException here, before the listener runs.
    val selectedItem = itemObject as HashMap<*, *>
    flagReasonClickListener.onReasonSelected(selectedItem)
    dismiss()
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    binding = RecyclerLayoutBinding.inflate(layoutInflater)
    val rootView = binding.root
    binding.secondImage.visibility = View.GONE
    binding.thirdImage.visibility = View.VISIBLE
    binding.thirdImage.setOnClickListener { onCloseClicked(it) }
    binding.titleText.text = getString(titleRes)
    val recyclerView = rootView.findViewById<RecyclerView>(R.id.recycler_view)
    // The cast is unchecked, so the elements are not verified to be string-keyed maps at this
    // point.
    @Suppress("UNCHECKED_CAST")
    adapter = FlagReasonAdapter(flagReasons as ArrayList<HashMap<String, Any>>) { position, itemObject -> onReasonPicked(position, itemObject) }
    recyclerView.adapter = adapter
    return rootView
  }

  /**
   * Once the view is attached, its parent container is made transparent so that only the layout's
   * own background shows.
   */
  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    (view?.parent as View).setBackgroundColor(Color.TRANSPARENT)
  }

  companion object {
    private lateinit var flagReasonClickListener: OnReasonSelectedListener
    private lateinit var flagReasons: ArrayList<Any>

    @StringRes
    private var titleRes = 0

    fun newInstance(
      @StringRes title: Int,
      flagReasons: ArrayList<Any>,
      flagReasonClickListener: OnReasonSelectedListener
    ): FlagReasonDialogFragment {
      // The also block writes to the companion, not to the new fragment, so a later newInstance
      // call replaces the title, reasons and listener for any sheet still on screen.
      return FlagReasonDialogFragment().also {
        titleRes = title
        this.flagReasonClickListener = flagReasonClickListener
        this.flagReasons = flagReasons
      }
    }
  }
}

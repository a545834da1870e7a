/*
 * Lets the user pick a mode, a distance step, a flag choice and a set of transport types. The
 * choices are kept in public fields that the caller reads when OnApplyListener.onApply fires.
 * Callers preset selectedMode, totalDistance, maxProgress, transportTypes and selectedTransports
 * before the view is created. onCreateView turns those fields into widget state, and the widget
 * listeners write changes back to the same fields. The two RadioGroups behave as one: checking a
 * radio in either group clears the other.
 */
package app.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipDrawable
import com.google.android.material.chip.ChipGroup
import com.fenrevo.fenrevo.objects.TransportType
import app.R
import app.util.AppUtils2

class TransportFilterDialogFragment : BottomSheetDialogFragment() {
  var applyListener: OnApplyListener? = null
  /**
   * Set by newInstance on this instance only. A dialog recreated by the system has none.
   */
  private var walkChangedListener: AppUtils2.WalkChangedListener? = null
  private var defaultRadio: RadioButton? = null
  private var option1Radio: RadioButton? = null
  private var option2Radio: RadioButton? = null
  /**
   * 0 for m_default, 1 for m_option_1 in the mode group, 2 for m_option_2 in the duration group.
   */
  var selectedMode = 0
  var flagChecked = true
    private set
  /**
   * Kept at 100 times the seek bar step, so 750f opens the bar at step 7.
   */
  var totalDistance = 0f
  var transportTypes: ArrayList<TransportType?>? = null
  var selectedTransports = ArrayList<TransportType>()
  var progress = 0
  /**
   * The bar maximum in mode 2, and the ceiling above which the step resets to 3.
   */
  var maxProgress = 0
  /**
   * Set to false while one group clears the other, so that the cleared group does not clear back
   * in turn.
   */
  private var listening = true

  interface OnApplyListener {
    fun onApply()
  }

  @Suppress("UNUSED_PARAMETER")
  private fun onApplyClicked(view: View) {
    // Apply only notifies the listener; the sheet stays open.
    applyListener?.onApply()
  }

  @Suppress("UNUSED_PARAMETER")
  private fun onFlagCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
    flagChecked = isChecked
  }

  /**
   * This runs on show, once Material's design_bottom_sheet container exists. Forcing
   * STATE_EXPANDED opens the whole layout instead of stopping at the peek height.
   */
  private fun expandSheet(dialogInterface: DialogInterface) {
    val dialog = dialogInterface as BottomSheetDialog
    val sheet = dialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)!!
    val behavior = BottomSheetBehavior.from(sheet)
    behavior.state = BottomSheetBehavior.STATE_EXPANDED
  }

  /**
   * Checking m_option_1 clears the duration group, whose listener then runs with -1 and writes
   * selectedMode = 2. This call then resumes and sets selectedMode = 1, so the assignment must
   * stay after clearCheck. Any other id, including -1, gives mode 0.
   */
  private fun onModeGroupChecked(otherGroup: RadioGroup, progressBar: SeekBar, checkedGroup: RadioGroup, checkedId: Int) {
    if (checkedId != -1) {
      if (listening) {
        listening = false
        otherGroup.clearCheck()
      }
    }
    listening = true
    // The mode group always caps the bar at 10, whichever of its radios is checked.
    progressBar.max = 10
    selectedMode = if (checkedId == R.id.m_option_1) 1 else 0
  }

  /**
   * Closes the sheet without calling applyListener.
   */
  private fun onCancelClicked(view: View) {
    dismiss()
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    (requireView().parent as View).setBackgroundColor(Color.TRANSPARENT)
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
    // The expand step is deferred to the show listener because the sheet container only exists
    // after the dialog is shown.
    dialog.setOnShowListener { expandSheet(it) }
    return dialog
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val rootView = inflater.inflate(R.layout.transport_filter_layout, container, false)
    val progressBar = rootView.findViewById<SeekBar>(R.id.progress_bar)
    val cancelButton = rootView.findViewById<ImageView>(R.id.cancel_button)
    option2Radio = rootView.findViewById(R.id.m_option_2)
    option1Radio = rootView.findViewById(R.id.m_option_1)
    defaultRadio = rootView.findViewById(R.id.m_default)
    val filterChipGroup = rootView.findViewById<ChipGroup>(R.id.filter_group)
    val applyButton = rootView.findViewById<MaterialButton>(R.id.apply_button)
    val modeGroup = rootView.findViewById<RadioGroup>(R.id.m_filter_group)
    val durationGroup = rootView.findViewById<RadioGroup>(R.id.d_filter_group)
    val flagCheckbox = rootView.findViewById<CheckBox>(R.id.create_flag_checkbox)
    modeGroup.setOnCheckedChangeListener { checkedGroup, checkedId -> onModeGroupChecked(durationGroup, progressBar, checkedGroup, checkedId) }
    durationGroup.setOnCheckedChangeListener { checkedGroup, checkedId -> onDurationGroupChecked(modeGroup, progressBar, checkedGroup, checkedId) }
    // check fires the listeners registered just above, so selectedMode is written again. In mode 2
    // the duration listener sets the max while progress still holds its old value.
    when (selectedMode) {
      1 -> modeGroup.check(R.id.m_option_1)
      2 -> durationGroup.check(R.id.m_option_2)
      else -> modeGroup.check(R.id.m_default)
    }
    progressBar.incrementProgressBy(2)
    // Example: totalDistance 750f gives step 7; in mode 2 with maxProgress 5 the step exceeds the
    // max, so the bar opens at 3.
    progress = (totalDistance / 100).toInt()
    val storedStep = progress
    when (selectedMode) {
      2 -> {
        if (storedStep > maxProgress) {
          progress = 3
        }
        progressBar.max = maxProgress
      }
      1 -> progressBar.max = 10
    }
    progressBar.progress = progress

    // Any value other than 1 or 2 falls back to the default radio.
    when (selectedMode) {
      1 -> option1Radio!!.isChecked = true
      2 -> option2Radio!!.isChecked = true
      0 -> defaultRadio!!.isChecked = true
      else -> defaultRadio!!.isChecked = true
    }

    val types = transportTypes
    // A null list adds no chips; a null element throws at the !!.
    if (types != null) {
      for (type in types) {
        addTransportChip(type!!, filterChipGroup)
      }
    }
    // The listener is attached after the initial progress is set, so opening the sheet fires no
    // walk callback. Sliding changes the stored distance, so step 4 stores 400f.
    progressBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
      override fun onProgressChanged(seekBar: SeekBar, step: Int, fromUser: Boolean) {
        progress = step
        totalDistance = (progress * 100).toFloat()
        // Only step 5 reports true to the walk listener.
        if (step != 5) {
          walkChangedListener?.onWalkChanged(false)
        } else {
          walkChangedListener?.onWalkChanged(true)
        }
      }

      override fun onStartTrackingTouch(seekBar: SeekBar) = Unit

      override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
    })
    cancelButton.setOnClickListener { onCancelClicked(it) }
    applyButton.setOnClickListener { onApplyClicked(it) }
    flagCheckbox.setOnCheckedChangeListener { compoundButton, isChecked -> onFlagCheckedChanged(compoundButton, isChecked) }
    return rootView
  }

  /**
   * This sets mode 2 for any id from this group, including -1 when the mode group clears it; in
   * that case onModeGroupChecked overwrites the mode afterwards.
   */
  private fun onDurationGroupChecked(otherGroup: RadioGroup, progressBar: SeekBar, checkedGroup: RadioGroup, checkedId: Int) {
    if (checkedId != -1) {
      if (listening) {
        listening = false
        otherGroup.clearCheck()
      }
    }
    listening = true
    // This clamps the step before lowering the max: with progress 8 and maxProgress 5, the bar
    // drops to 3 and then the max becomes 5.
    if (checkedId == R.id.m_option_2) {
      if (progress > maxProgress) {
        progress = 3
        progressBar.progress = 3
      }
      progressBar.max = maxProgress
    }
    selectedMode = 2
  }

  fun addTransportChip(type: TransportType, filterChipGroup: ChipGroup) {

    val chip =  Chip(context)
    chip.setChipDrawable(ChipDrawable.createFromAttributes(requireContext(), null, 0, R.style.LargeChip))
    chip.text = type.name
    // Color.parseColor throws IllegalArgumentException if type.color is not a recognized color
    // string.
    chip.chipBackgroundColor = ColorStateList.valueOf(Color.parseColor(type.color))
    chip.isCheckable = true
    chip.isClickable = true
    // The chip is pre-checked before its listener is attached, so restoring a saved selection does
    // not add the type to selectedTransports again.
    if (selectedTransports.contains(type)) {
      chip.isChecked = true
    }
    chip.setOnCheckedChangeListener { buttonView, isChecked -> onTransportToggled(type, buttonView, isChecked) }
    filterChipGroup.addView(chip)
  }

  private fun onTransportToggled(transportType: TransportType, button: CompoundButton, isChecked: Boolean) {
    // Toggles for types not in transportTypes are ignored. add does not check for duplicates, and
    // remove drops only the first equal entry.
    if (transportTypes!!.contains(transportType)) {
      if (isChecked) {
        selectedTransports.add(transportType)
      } else {
        selectedTransports.remove(transportType)
      }
    }
  }

  companion object {
    /**
     * All other fields keep their defaults; callers set them on the returned fragment before it is
     * shown.
     */
    fun newInstance(onWalkChanged: AppUtils2.WalkChangedListener): TransportFilterDialogFragment {
      val fragment = TransportFilterDialogFragment()
      fragment.walkChangedListener = onWalkChanged
      return fragment
    }
  }
}

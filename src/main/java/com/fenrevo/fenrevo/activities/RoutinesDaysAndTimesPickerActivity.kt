/*
 * Screen for picking the days of the week and the arrive and exit times of a routine, returned to
 * the caller as a result. The base activity delivers UI states through onUiState to renderState.
 * The initial state fills the chips and time pickers from the launching intent and pushes the
 * chosen days to the view model. Chip clicks and the save button send actions through the view
 * model's event channel. The saved state packs the days from the view model and the times from the
 * pickers into the result and closes the screen.
 */
package com.fenrevo.fenrevo.activities

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.CompoundButton
import android.widget.Toast
import androidx.activity.viewModels
import androidx.core.view.children
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBinding
import app.action.DaysAndTimesAction
import app.base.BaseActivity2
import app.base.UiState
import app.databinding.RoutinesDaysAndTimesPickerBinding
import app.state.RoutinesDaysAndTimesPickerState
import app.routines.RoutinesDaysAndTimesPickerViewModel
import com.google.android.material.chip.Chip
import com.fenrevo.fenrevo.R
import kotlinx.coroutines.launch

class RoutinesDaysAndTimesPickerActivity : BaseActivity2<RoutinesDaysAndTimesPickerViewModel>() {
    companion object

    private lateinit var binding: RoutinesDaysAndTimesPickerBinding

    /**
     * Assigns the lateinit binding as a side effect, so every member that reads binding works only
     * after this has run.
     */
    override fun inflateBinding(): ViewBinding = RoutinesDaysAndTimesPickerBinding.inflate(layoutInflater).also { this.binding = it }

    override fun createViewModel(): RoutinesDaysAndTimesPickerViewModel {
        // The viewModels delegate is lazy and is read here on return, so the view model is tied to
        // this activity's lifecycle.
        val viewModel: RoutinesDaysAndTimesPickerViewModel by viewModels()
        return viewModel
    }

    fun renderState(state: RoutinesDaysAndTimesPickerState) {
        when (state) {
            RoutinesDaysAndTimesPickerState.InitialState -> {
                val locationName = intent.getStringExtra("location-name") ?: getString(R.string.default_location_name)
                binding.locationTitle.text = getString(R.string.routine_location_title, locationName)
                binding.locationSubtitle.text = getString(R.string.routine_location_subtitle, locationName)

                var selectedDays = booleanArrayOf(true, true, true, true, true, false, false)
                // Falls back to Monday through Friday when the extra is absent, and casts whatever
                // is present to BooleanArray.
                val receivedSelectedDays = (intent.getSerializableExtra("selected-days")
                    ?: booleanArrayOf(true, true, true, true, true, false, false)) as BooleanArray
                // Copy the received days over the weekday defaults
                for (i in receivedSelectedDays.indices) {
                    selectedDays[i] = receivedSelectedDays[i]
                }
                if (selectedDays.isEmpty()) {
                    selectedDays = booleanArrayOf(true, true, true, true, true, false, false)
                }

                // Each chip is reset to the unchecked look before its listener is attached, so a
                // chip whose checked state never changes keeps that look.
                binding.daysOfWeek.children.toList().forEach { view ->
                    val chip = view as Chip
                    chip.chipBackgroundColor = resources.getColorStateList(R.color.surface_white)
                    chip.setTextColor(resources.getColor(R.color.text_dark))
                    chip.setOnCheckedChangeListener { buttonView, isChecked ->
                        onDayCheckedChanged(view, buttonView, isChecked)
                    }
                    // The chip's position among its siblings is its day index, so the sixth chip
                    // reads selectedDays[5], which defaults to false. Setting this after the
                    // listener lets a chip that turns checked pick up the checked colours.
                    chip.isChecked = selectedDays[binding.daysOfWeek.children.toList().indexOf(view)]
                }
                // Sends the starting days so the view model holds the same selection the chips
                // show.
                lifecycleScope.launch {
                    viewModel.events().send(DaysAndTimesAction.SetDays(selectedDays))
                }

                // Missing extras give an arrival of 8:00 and an exit of 17:00.
                val arriveMinute = intent.getIntExtra("arrive-minutes", 0)
                val exitMinute = intent.getIntExtra("exit-minutes", 0)
                val arriveHour = intent.getIntExtra("arrive-hours", 8)
                val exitHour = intent.getIntExtra("exit-hours", 17)
                binding.arriveTimePicker.hour = arriveHour
                binding.arriveTimePicker.minute = arriveMinute
                binding.exitTimePicker.hour = exitHour
                binding.exitTimePicker.minute = exitMinute
                binding.arriveTimePicker.setIs24HourView(true)
                binding.exitTimePicker.setIs24HourView(true)
            }
            // Days come from the view model rather than the chips, while times are read straight
            // from the pickers.
            RoutinesDaysAndTimesPickerState.SavedState -> {
                val resultIntent = Intent()
                resultIntent.putExtra("selected-days", viewModel.selectedDays())
                resultIntent.putExtra("arrive-hours", binding.arriveTimePicker.hour)
                resultIntent.putExtra("arrive-minutes", binding.arriveTimePicker.minute)
                resultIntent.putExtra("exit-hours", binding.exitTimePicker.hour)
                resultIntent.putExtra("exit-minutes", binding.exitTimePicker.minute)

                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            }
            RoutinesDaysAndTimesPickerState.ErrorState -> {
                Toast.makeText(this, getString(R.string.routine_days_error), Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onUiState(state: UiState) {
        // Any state that is not a RoutinesDaysAndTimesPickerState fails this cast with an
        // exception.
        renderState(state as RoutinesDaysAndTimesPickerState)
    }

    override fun setupListeners() {
        binding.toolbar.title.text = getString(R.string.routines_days_and_times_title)
        binding.toolbar.actionButton.visibility = View.GONE
        binding.toolbar.backButton.setOnClickListener(::onBackClick)
        binding.tripsButton.setOnClickListener(::onNextClick)
        // A click only sends ToggleDay. The restyling comes from the checked-change listener
        // attached in renderState.
        binding.daysOfWeek.children.toList().forEach { view ->
            (view as Chip).setOnClickListener(::onDayChipClick)
        }
        binding.saveButton.setOnClickListener(::onSaveClick)
    }

    fun onBackClick(view: View) {
        onBackPressedDispatcher.onBackPressed()
    }

    fun onNextClick(view: View) {
        RoutinesTripsPickerActivity.start(this)
    }

    fun onDayChipClick(view: View) {
        lifecycleScope.launch {
            // Uses the chip's position among its siblings, the same index mapping used when the
            // chips are filled, so toggles line up with the days array.
            val dayIndex = binding.daysOfWeek.children.toList().indexOf(view)
            viewModel.events().send(DaysAndTimesAction.ToggleDay(dayIndex))
        }
    }

    fun onSaveClick(view: View) {
        lifecycleScope.launch {
            viewModel.events().send(DaysAndTimesAction.SaveAction)
        }
    }

    /**
     * Applies the checked palette, including the stroke, or reverts to the unchecked one. The
     * unchecked stroke is set only here, not in the initial reset.
     */
    private fun onDayCheckedChanged(view: View, buttonView: CompoundButton, isChecked: Boolean) {
        val chip = view as Chip
        if (isChecked) {
            chip.chipBackgroundColor = resources.getColorStateList(R.color.chip_background_checked)
            chip.setTextColor(resources.getColor(R.color.chip_text_checked))
            chip.chipStrokeColor = resources.getColorStateList(R.color.chip_stroke_checked)
        } else {
            chip.chipBackgroundColor = resources.getColorStateList(R.color.surface_white)
            chip.setTextColor(resources.getColor(R.color.text_dark))
            chip.chipStrokeColor = resources.getColorStateList(R.color.chip_stroke_unchecked)
        }
    }
}

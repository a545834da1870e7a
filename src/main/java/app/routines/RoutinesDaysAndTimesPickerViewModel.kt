/*
 * Actions arrive through the channel that events() exposes and are handled in onIntent. SetDays
 * and ToggleDay change the seven-day flag array that selectedDays() returns. SaveAction sets state
 * to saved or error.
 */
package app.routines

import android.app.Application
import app.action.DaysAndTimesAction
import app.base.BaseViewModel
import app.state.RoutinesDaysAndTimesPickerState
import kotlinx.coroutines.channels.SendChannel

/** Holds the weekdays chosen in the routine days-and-times picker; saving needs at least one. */
class RoutinesDaysAndTimesPickerViewModel(application: Application) : BaseViewModel<DaysAndTimesAction>(application) {

    /**
     * One flag per weekday at index 0 to 6; ToggleDay with any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    private var days = BooleanArray(7)

    init {
        state.value = RoutinesDaysAndTimesPickerState.InitialState
    }

    fun events(): SendChannel<DaysAndTimesAction> = userIntent

    fun selectedDays(): BooleanArray = days

    override fun onIntent(userIntent: DaysAndTimesAction) {
        // SetDays stores a copy, so later changes to the sender's array do not reach this one.
        when (userIntent) {
            is DaysAndTimesAction.SetDays -> days = userIntent.days.copyOf()
            is DaysAndTimesAction.ToggleDay -> days[userIntent.index] = !days[userIntent.index]
            // Any single true flag is enough: e.g. only index 2 set gives SavedState, none set
            // gives ErrorState.
            DaysAndTimesAction.SaveAction -> state.value =
                if (days.any { it }) RoutinesDaysAndTimesPickerState.SavedState
                else RoutinesDaysAndTimesPickerState.ErrorState
        }
    }
}

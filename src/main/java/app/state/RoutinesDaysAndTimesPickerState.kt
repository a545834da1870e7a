package app.state

import app.base.UiState

/** The states of the routine days-and-times picker. */
sealed class RoutinesDaysAndTimesPickerState : UiState {
    object InitialState : RoutinesDaysAndTimesPickerState()
    /** The choice is complete: the screen returns it. */
    object SavedState : RoutinesDaysAndTimesPickerState()
    /** Save was asked with no day chosen. */
    object ErrorState : RoutinesDaysAndTimesPickerState()
}

package app.state

import android.content.Intent
import app.base.UiState
import com.fenrevo.fenrevo.activities.RoutinesSetupActivity.Companion.EditMode
import com.fenrevo.fenrevo.activities.RoutinesSetupActivity.Companion.SetupStep

/**
 * The states of the routine setup screen, as RoutinesSetupActivity shows them. RoutinesSetupViewModel
 * names the same states otherwise: the companion maps each of its names onto one of these. A state
 * with no match here (Unavailable) reaches the screen's fallback branch, which steps back.
 */
sealed class RoutinesUiState : UiState {
    object Loading : RoutinesUiState()
    object ShowSummary : RoutinesUiState()
    object RoutineCreated : RoutinesUiState()
    object SyncError : RoutinesUiState()
    object NotDefaultCity : RoutinesUiState()
    object NotUserLoggedIn : RoutinesUiState()
    object ShowAssessment : RoutinesUiState()
    object Finish : RoutinesUiState()
    object Unavailable : RoutinesUiState()
    data class Error(val message: String?) : RoutinesUiState()
    data class NavigationEnabled(val enabled: Boolean) : RoutinesUiState()
    data class PlacesLoaded(val intent: Intent?) : RoutinesUiState()
    /** step: the screen's step index to move to, or null to stay. */
    data class OpenPlacePicker(val step: Int?, val intent: Intent, val editMode: EditMode?) : RoutinesUiState()
    data class OpenDaysAndTimesPicker(val step: Int?, val intent: Intent) : RoutinesUiState()
    data class OpenTripsPicker(val step: Int?, val intent: Intent) : RoutinesUiState()

    companion object {
        val Idle get() = ShowSummary
        val Saved get() = RoutineCreated
        val SaveError get() = SyncError
        val NoConnection get() = SyncError
        val BatteryOptimizationError get() = ShowAssessment
        val NoCity get() = NotDefaultCity
        val Closed get() = Finish
        fun ShowLoginPrompt(showLoginScreens: Boolean) = NavigationEnabled(showLoginScreens)
        fun ShowDestinationName(name: String?) = Error(name)
        fun OpenPicker(intent: Intent) = PlacesLoaded(intent)
        fun LaunchPickerForResult(intent: Intent, step: Int?) = OpenDaysAndTimesPicker(step, intent)
        fun LaunchStep(setupStep: SetupStep, intent: Intent, step: Int?) = OpenTripsPicker(step, intent)
        fun LaunchStepForEdit(setupStep: SetupStep, intent: Intent, step: Int?, editMode: EditMode?) =
            OpenPlacePicker(step, intent, editMode)
    }
}

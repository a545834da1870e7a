package app.intents

import android.content.Intent
import com.fenrevo.fenrevo.activities.RoutinesSetupActivity.Companion.SetupStep

/**
 * What the routine setup screen asks of RoutinesSetupViewModel, as the view model names it.
 * RoutinesSetupActivity names the same requests otherwise: the companion maps each of its names
 * onto one of these.
 */
sealed class RoutinesSetupIntent {
    object Cancel : RoutinesSetupIntent()
    object Reset : RoutinesSetupIntent()
    object LoadCity : RoutinesSetupIntent()
    object Refresh : RoutinesSetupIntent()
    object CheckCity : RoutinesSetupIntent()
    object CheckLocation : RoutinesSetupIntent()
    object CloseRequested : RoutinesSetupIntent()
    data class PlaceSelected(val intent: Intent?) : RoutinesSetupIntent()
    /** isStart: the place picked is the start point (else the arrival point). */
    data class PlaceConfirmed(val intent: Intent?, val isStart: Boolean) : RoutinesSetupIntent()
    data class TripsSelected(val intent: Intent?) : RoutinesSetupIntent()
    /** force: the user asked to save, so trips are planned and alarms set when something changed. */
    data class SaveRoutines(val force: Boolean) : RoutinesSetupIntent()
    data class ChangeStep(val step: SetupStep) : RoutinesSetupIntent()
    data class OpenStep(val step: SetupStep) : RoutinesSetupIntent()
    data class StepRequested(val step: SetupStep) : RoutinesSetupIntent()
    data class NotificationsToggle(val enabled: Boolean) : RoutinesSetupIntent()
    data class StartTripModeChanged(val enabled: Boolean) : RoutinesSetupIntent()

    companion object {
        val LoadFavouritePlaces get() = LoadCity
        val ReloadStartPoint get() = Reset
        val ShowSummary get() = Cancel
        fun LoadRoutine(intent: Intent?) = PlaceSelected(intent)
        fun SavePlace(intent: Intent, isStart: Boolean) = PlaceConfirmed(intent, isStart)
        fun SaveSelection(intent: Intent?) = TripsSelected(intent)
        fun ShowPlacePicker(step: SetupStep) = ChangeStep(step)
        fun ShowDaysAndTimesPicker(step: SetupStep) = OpenStep(step)
        fun ShowTripsPicker(step: SetupStep) = StepRequested(step)
    }
}

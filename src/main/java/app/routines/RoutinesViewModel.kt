package app.routines

import android.app.Application
import androidx.lifecycle.viewModelScope
import app.base.BaseViewModel
import app.base.UiState
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/** What a routine setup page asks of its view model. */
sealed class RoutinesEvent {
    /** Show the page at index. */
    data class Load(val index: Int) : RoutinesEvent()
}

/** The state of a routine setup page. */
sealed class RoutinesState : UiState {
    data class Index(val value: Int) : RoutinesState()
}

/** Drives one page of the routine setup pager (app.ads.RoutinesSetupFragment): shows the page asked for. */
class RoutinesViewModel(application: Application) : BaseViewModel<RoutinesEvent>(application) {

    val events = MutableSharedFlow<RoutinesEvent>()

    init {
        viewModelScope.launch { events.collect { onIntent(it) } }
    }

    override fun onIntent(userIntent: RoutinesEvent) {
        when (userIntent) {
            is RoutinesEvent.Load -> state.value = RoutinesState.Index(userIntent.index)
        }
    }
}

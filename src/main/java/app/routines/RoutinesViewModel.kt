package app.routines

import android.app.Application
import androidx.lifecycle.viewModelScope
import app.base.BaseViewModel
import app.base.UiState
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/** What RoutinesSetupFragment asks of its view model: load the placeholder screen at an index. */
sealed class RoutinesEvent {
    data class Load(val index: Int) : RoutinesEvent()
}

/** The placeholder screen RoutinesSetupFragment shows (0 loading, 1 no connection, 2 error, 3 empty). */
sealed class RoutinesState : UiState {
    data class Index(val value: Int) : RoutinesState()
}

/** View model of RoutinesSetupFragment: each event emitted on [events] is turned into the state it names. */
class RoutinesViewModel(application: Application) : BaseViewModel<RoutinesEvent>(application) {

    val events = MutableSharedFlow<RoutinesEvent>()

    init {
        viewModelScope.launch {
            events.collect { onIntent(it) }
        }
    }

    override fun onIntent(userIntent: RoutinesEvent) {
        when (userIntent) {
            is RoutinesEvent.Load -> state.postValue(RoutinesState.Index(userIntent.index))
        }
    }
}

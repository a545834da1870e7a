package app.base

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/** A view model that takes intents of type [I] through [userIntent] and publishes [UiState]s in [state]. */
abstract class BaseViewModel<I>(application: Application) : AndroidViewModel(application) {

    val state = MutableLiveData<UiState>()
    val userIntent = Channel<I>(Channel.UNLIMITED)

    init {
        viewModelScope.launch {
            for (intent in userIntent) onIntent(intent)
        }
    }

    abstract fun onIntent(userIntent: I)
}

package base

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

/** A view model that takes [BaseIntent]s and publishes its screen state. */
abstract class BaseViewModel(application: Application) : AndroidViewModel(application) {
    abstract fun getUiState(): MutableLiveData<*>
    abstract fun dispatchIntent(intent: BaseIntent)
}

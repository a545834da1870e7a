package app.base

import android.os.Bundle
import androidx.viewbinding.ViewBinding

/** A screen with a view model: builds both, wires the listeners and shows each [UiState] in [onUiState]. */
abstract class BaseActivity2<VM : BaseViewModel<*>> : base.BaseActivity() {

    lateinit var viewModel: VM

    abstract fun inflateBinding(): ViewBinding
    abstract fun createViewModel(): VM
    abstract fun onUiState(state: UiState)
    open fun setupListeners() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = createViewModel()
        setContentView(inflateBinding().root)
        setupListeners()
        viewModel.state.observe(this) { onUiState(it) }
    }
}

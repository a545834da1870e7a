package base

import android.os.Bundle
import androidx.viewbinding.ViewBinding

/**
 * A screen driven by a view model's states (the generic BaseActivity form): builds its view model and
 * binding, then hands every state the view model publishes to [handleState].
 */
abstract class BaseStateActivity<S, VM : app.base.BaseViewModel<*>> : BaseActivity() {

    lateinit var viewModel: VM

    abstract fun createViewModel(): VM
    abstract fun inflateBinding(): ViewBinding
    abstract fun initialize()
    abstract fun handleState(state: S)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = createViewModel()
        setContentView(inflateBinding().root)
        initialize()
        @Suppress("UNCHECKED_CAST")
        viewModel.state.observe(this) { handleState(it as S) }
    }

    fun finishActivity() {
        finish()
    }
}

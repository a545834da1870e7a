/*
 * Base for fragments that inflate a view binding and render a view model's state. The binding
 * lives from onCreateView to onDestroyView, and onViewCreated starts observing on the view
 * lifecycle before calling onSetup.
 */
package app.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding

/** A fragment with a view binding and a view model taking events [E]; each state is shown in [render]. */
abstract class BaseVmFragment<E, S, VM : BaseViewModel<E>, B : ViewBinding> : Fragment() {

    private var _binding: B? = null
    /**
     * Throws NullPointerException if read before onCreateView or after onDestroyView.
     */
    val binding: B get() = _binding!!

    abstract fun bindingInflater(): (LayoutInflater, ViewGroup?, Boolean) -> B
    abstract fun getViewModel(): VM
    abstract fun onSetup()
    abstract fun render(state: S)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = bindingInflater()(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast to S is unchecked, so a state of another type fails only where render uses it.
        @Suppress("UNCHECKED_CAST")
        getViewModel().state.observe(viewLifecycleOwner) { render(it as S) }
        onSetup()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}

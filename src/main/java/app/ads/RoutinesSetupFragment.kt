/*
 * Shows one screen of the routines setup, whose look is chosen by the state its RoutinesViewModel
 * emits. newInstance stores an index under "item". onSetup reads it back and emits a Load event
 * for that index to the view model. render then maps numeric Index states to one of four show
 * methods. Each show method rewrites the shared binding's image and text views.
 */
package app.ads

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import app.base.BaseVmFragment
import app.databinding.RoutinesSetupBinding
import app.routines.RoutinesEvent
import app.routines.RoutinesState
import app.routines.RoutinesViewModel
import com.fenrevo.fenrevo.R
import kotlinx.coroutines.launch

class RoutinesSetupFragment :
    BaseVmFragment<RoutinesEvent, RoutinesState, RoutinesViewModel, RoutinesSetupBinding>() {

    private var itemIndex: Int = 0

    override fun bindingInflater(): (LayoutInflater, ViewGroup?, Boolean) -> RoutinesSetupBinding {
        return RoutinesSetupBinding::inflate
    }

    /**
     * viewModels resolves from this fragment's ViewModel store, so each call returns the same
     * instance rather than a new one.
     */
    override fun getViewModel(): RoutinesViewModel {
        val viewModel by viewModels<RoutinesViewModel>()
        return viewModel
    }

    override fun onSetup() {
        // A missing bundle or key both yield index 0.
        itemIndex = arguments?.getInt("item", 0) ?: 0
        lifecycleScope.launch {
            // emit is a suspend call, so it runs in lifecycleScope, which cancels it if the
            // fragment's lifecycle is destroyed first.
            getViewModel().events.emit(RoutinesEvent.Load(itemIndex))
        }
    }

    override fun render(state: RoutinesState) {
        when (state) {
            is RoutinesState.Index -> {
                // Codes 0 to 3 pick loading, no connection, error and empty; any other code or any
                // non-Index state leaves the views unchanged.
                when (state.value) {
                    0 -> {
                        showLoadingState()
                    }
                    1 -> {
                        showNoConnectionState()
                    }
                    2 -> {
                        showErrorState()
                    }
                    3 -> {
                        showEmptyState()
                    }
                }
            }
            else -> {}
        }
    }

    fun showNoConnectionState() {
        binding.imageView.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.bus_shadow, null))
        // Loading and no-connection use the same two images with their order swapped.
        binding.firstImage.setImageResource(R.drawable.box_paquete_ganan)
        binding.secondImage.setImageResource(R.drawable.box_paquete)
        // None of the show methods sets extraLayout or secondaryLayout back to visible, so once
        // hidden they stay hidden for later states.
        binding.extraLayout.visibility = View.GONE
        binding.titleText.text = getString(R.string.routines_no_connection_message_title)
        binding.messageText.text = getString(R.string.routines_no_connection_message_body)
    }

    fun showLoadingState() {
        binding.imageView.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.bus_shadow_2, null))
        binding.firstImage.setImageResource(R.drawable.box_paquete)
        binding.secondImage.setImageResource(R.drawable.box_paquete_ganan)
        binding.extraLayout.visibility = View.GONE
        // The loading state sets no title, so whatever titleText held before stays on screen.
        binding.messageText.text = getString(R.string.routines_loading_message)
    }

    fun showErrorState() {
        binding.imageView.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.bus_shadow_4, null))
        // Error and empty hide secondaryLayout instead of extraLayout and leave the first and
        // second images as they were.
        binding.secondaryLayout.visibility = View.GONE
        binding.titleText.text = getString(R.string.routines_error_message_title)
        binding.messageText.text = getString(R.string.routines_error_message_body)
    }

    fun showEmptyState() {
        binding.imageView.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.bus_shadow_3, null))
        binding.secondaryLayout.visibility = View.GONE
        binding.titleText.text = getString(R.string.routines_empty_message_title)
        binding.messageText.text = getString(R.string.routines_empty_message_body)
    }

    companion object {
        fun newInstance(index: Int) : RoutinesSetupFragment {
            val fragment = RoutinesSetupFragment()
            fragment.arguments = Bundle().apply {
                // The "item" key must match the key onSetup reads.
                putInt("item", index)
            }
            return fragment
        }
    }

}

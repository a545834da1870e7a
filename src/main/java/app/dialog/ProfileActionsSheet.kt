/*
 * Shows a bottom sheet of profile options, and each option forwards its tap to
 * profileClickListener. Two boolean resources can hide the visual-options and stats entries, and
 * compactMode swaps the full-mode entries for the compact ones. The caller must assign
 * profileClickListener before the user taps, and compactMode before the view is created, because
 * both are read only in onCreateView.
 */
package app.dialog

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.databinding.SheetProfileBinding
import app.util.AppUtils2
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.fenrevo.fenrevo.R

class ProfileActionsSheet : BottomSheetDialogFragment() {
    private lateinit var binding: SheetProfileBinding
    /**
     * This is lateinit, so a tap before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var profileClickListener: AppUtils2.ProfileClickListener
    /**
     * This is read once in onCreateView; changing it later does not update a sheet that is already
     * built.
     */
    var compactMode: Boolean = false

    companion object {
        fun newInstance() = ProfileActionsSheet()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (requireView().parent as View).setBackgroundColor(Color.TRANSPARENT)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState) as BottomSheetDialog
    }

    override fun onCreateView(
        inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?
    ): View {
        // This inflates with the fragment's layoutInflater and no parent; the inflater and group
        // passed in are not used.
        binding = SheetProfileBinding.inflate(layoutInflater)
        val view: View = binding.root
        // With no context both flags stay null; null never equals true, so neither option is
        // hidden.
        val visualOptionsDisabled: Boolean? = context?.resources?.getBoolean(R.bool.disable_profile_visual_options)
        val statsDisabled: Boolean? = context?.resources?.getBoolean(R.bool.disable_profile_stats)
        if (visualOptionsDisabled == true) {
            binding.visualOptions.visibility = View.GONE
        }
        if (statsDisabled == true) {
            binding.statsOption.visibility = View.GONE
        }
        binding.fullModeOption.setOnClickListener {
            profileClickListener.onFullModeOptionClick()
        }
        binding.compactModeOption.setOnClickListener {
            profileClickListener.onCompactModeOptionClick()
        }
        binding.compactModeExtraOption.setOnClickListener {
            profileClickListener.onCompactModeExtraOptionClick()
        }
        binding.visualOptions.setOnClickListener {
            profileClickListener.onVisualOptionsClick()
        }
        binding.statsOption.setOnClickListener {
            profileClickListener.onStatsClick()
        }
        // Compact mode swaps the full-mode entries for the compact ones
        if (compactMode) {
            binding.fullModeOption.visibility = View.GONE
            // Besides the option itself, the whole full-mode section is hidden.
            binding.fullModeSection.visibility = View.GONE
            binding.compactModeOption.visibility = View.VISIBLE
            binding.compactModeExtraOption.visibility = View.VISIBLE
        }
        return view
    }
}

/*
 * Shows a bottom sheet that asks the user to rate the app. The sheet opens fully expanded, with
 * the bottom gesture inset ignored. The rate button opens the store page for a fixed package id
 * through the market: scheme, and falls back to the https store page when nothing handles that
 * scheme. Both buttons dismiss the sheet.
 */
package app.dialog

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.fenrevo.fenrevo.R

class RateAppSheet : BottomSheetDialogFragment() {
    companion object {
        fun newInstance() = RateAppSheet()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (requireView().parent as View).setBackgroundColor(Color.TRANSPARENT)
        // This assumes the fragment is shown as a dialog; getDialog() returning null would throw
        // here.
        val dialog = getDialog()!!
        // The same inset setting is applied again in expandSheet each time the dialog is shown;
        // this call also depends on design_bottom_sheet being present.
        val bottomSheet = dialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
        BottomSheetBehavior.from(bottomSheet)
            .isGestureInsetBottomIgnored = true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The show listener runs on every show, so the sheet opens expanded each time instead of
        // at its peek height.
        return (super.onCreateDialog(savedInstanceState) as BottomSheetDialog).apply {
            setOnShowListener { dialogInterface -> expandSheet(dialogInterface) }
        }
    }

    private fun expandSheet(dialogInterface: DialogInterface?) {
        val sheetDialog = dialogInterface as BottomSheetDialog
        val bottomSheet = sheetDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
        // If the standard bottom-sheet container is not found, the sheet keeps its default state.
        if (bottomSheet != null) {
            val bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet)
            bottomSheetBehavior.isGestureInsetBottomIgnored = true
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.dialog_rate_app, container, false)
        val noThanksButton: TextView = view.findViewById(R.id.no_thanks)
        val rateButton: MaterialButton = view.findViewById(R.id.rate)
        // "No thanks" only dismisses the sheet and records nothing.
        noThanksButton.setOnClickListener { v -> dialog?.dismiss() }
        rateButton.setOnClickListener { v ->
            val appPackageName = "com.example.transitapp"
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=$appPackageName")
                    )
                )
            } catch (e: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                    )
                )
            }
            // The sheet closes after either store intent has been started.
            dialog?.dismiss()
        }
        return view
    }
}

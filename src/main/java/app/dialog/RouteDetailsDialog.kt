/*
 * Shows route actions in a bottom sheet that opens fully expanded on a transparent container.
 * newInstance gives the fragment an empty arguments bundle and writes the three listeners and the
 * context straight into lateinit fields. They therefore last only as long as this fragment object
 * does. The share row is shown only when the route_details_sustainability boolean resource is
 * true.
 */
package app.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import app.util.AppUtils
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.fenrevo.fenrevo.R

/**
 * Bottom sheet with edit-path, report and share buttons. Each button only forwards to the listener
 * handed to newInstance (or to setListeners, for a sheet the system recreated).
 */
class RouteDetailsDialog  : BottomSheetDialogFragment() {
    private lateinit var editPathRouteDetailsClickListener: AppUtils.EditPathClickListener
    private lateinit var reportRouteDetailsClickListener: AppUtils.ReportRouteClickListener
    private lateinit var shareRouteDetailsClickListener: AppUtils.ShareRouteClickListener
    private lateinit var context: Context

    fun setContext(context: Context) {
        this.context = context
    }

    /**
     * Replaces all three listeners at once. Call it before the user can tap a button, because each
     * click reads its field directly.
     */
    fun setListeners(editPath: AppUtils.EditPathClickListener, report: AppUtils.ReportRouteClickListener, share: AppUtils.ShareRouteClickListener) {
        editPathRouteDetailsClickListener = editPath
        reportRouteDetailsClickListener = report
        shareRouteDetailsClickListener = share
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        (requireView().parent as View).setBackgroundColor(Color.TRANSPARENT)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // Open the sheet fully expanded once it is shown
        dialog.setOnShowListener {
            // The show listener receives a DialogInterface, so it is cast back to
            // BottomSheetDialog to look up the sheet container.
            val bottomSheetDialog = it as BottomSheetDialog
            val bottomSheet =
                bottomSheetDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            // design_bottom_sheet is the container the bottom sheet dialog builds; the !! throws
            // if it is absent.
            val behavior = BottomSheetBehavior.from(bottomSheet!!)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }

        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(R.layout.route_details_view, container, false)
        val editPathBtn: RelativeLayout = view.findViewById(R.id.edit_path_btn)
        val reportBtn: RelativeLayout = view.findViewById(R.id.report_btn)
        val shareBtn: RelativeLayout = view.findViewById(R.id.share_btn)
        // When the resource is false the share row is removed, so the listener attached to it
        // below can never fire.
        if (!resources.getBoolean(R.bool.route_details_sustainability)) {
            shareBtn.setVisibility(View.GONE)
        }
        // The listeners are lateinit and assigned in newInstance, or by setListeners when the
        // system recreated the sheet. An instance built any other way throws on the first click.
        editPathBtn.setOnClickListener(View.OnClickListener {
            editPathRouteDetailsClickListener.onClick()
        })
        reportBtn.setOnClickListener(View.OnClickListener {
            reportRouteDetailsClickListener.onClick()
        })
        shareBtn.setOnClickListener(View.OnClickListener {
            shareRouteDetailsClickListener.onClick()
        })

        return view
    }


    companion object {

        fun newInstance(editPathRouteDetailsClickListener: AppUtils.EditPathClickListener,
                        reportRouteDetailsClickListener: AppUtils.ReportRouteClickListener,
                        shareRouteDetailsClickListener: AppUtils.ShareRouteClickListener,
                        context: Context): RouteDetailsDialog {
            val dialogFragment = RouteDetailsDialog()
            val args = Bundle()
            // The arguments bundle stays empty: neither the listeners nor the context are stored
            // in it.
            dialogFragment.arguments = args
            dialogFragment.setContext(context)
            dialogFragment.editPathRouteDetailsClickListener = editPathRouteDetailsClickListener
            dialogFragment.reportRouteDetailsClickListener = reportRouteDetailsClickListener
            dialogFragment.shareRouteDetailsClickListener = shareRouteDetailsClickListener
            return dialogFragment
        }
    }
}

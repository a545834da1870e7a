/*
 * Lists the report types that apply to one transportation type and returns the one the user picks.
 * newInstance puts the id in the arguments and sets the result listener on the instance.
 * onCreateView fetches all report types asynchronously, then filters them and shows them once the
 * fetch completes.
 */
package app.ads

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.adapters.ReportTypeAdapter
import app.databinding.FragmentReportTypesBinding
import app.util.AppUtils2
import com.google.android.gms.tasks.Task
import com.fenrevo.fenrevo.activities.StopDetailsActivity
import com.fenrevo.fenrevo.objects.ReportType

class ReportTypeFragment : Fragment() {
    private var transportationTypeId: Int? = null
    private lateinit var reportBottomSheetInterface: AppUtils2.ReportBottomSheetListener
    private lateinit var binding: FragmentReportTypesBinding

    companion object {
        fun newInstance(
                transportationTypeId: Int,
                reportBottomSheetInterface: AppUtils2.ReportBottomSheetListener
        ) = ReportTypeFragment().apply {
            arguments = Bundle().apply {
                putInt("transportation_type_id", transportationTypeId)
            }
            // Only instances built here have the listener; the selection callback checks that it
            // is initialized before using it.
            this.reportBottomSheetInterface = reportBottomSheetInterface
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            this.transportationTypeId = it.getInt("transportation_type_id")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        binding = FragmentReportTypesBinding.inflate(layoutInflater)
        val rootView: View = binding.root

        StopDetailsActivity.getReportTypes(context).addOnCompleteListener { task: Task<ArrayList<ReportType>?> ->
            if (isAdded && task.isSuccessful && task.result != null) {
                val reportTypes = ArrayList<ReportType>()
                // A null id (no arguments) yields an empty list. Otherwise a type is kept when its
                // arrayTransportationType contains the id as a Long, so id 3 keeps types whose
                // array holds 3; a type with a null array throws.
                if(transportationTypeId != null){
                    for(reportType in task.result!!){
                        if(reportType.arrayTransportationType!!.contains(transportationTypeId!!.toLong())){
                            reportTypes.add(reportType)
                        }
                    }
                }

                binding.progressBar.visibility = View.GONE
                // The picked ReportType goes to the listener as a Parcelable under
                // report_type_selected; dpToPx turns 85 dp into pixels for the current screen
                // density.
                binding.recyclerView.adapter = ReportTypeAdapter(reportTypes, {
                    val bundle = Bundle().apply {
                        putParcelable("report_type_selected", it)
                    }
                    if (::reportBottomSheetInterface.isInitialized) reportBottomSheetInterface.onResult(bundle)
                }, -1, false, 14f, AppUtils2.dpToPx(85f, requireContext()))

            }
        }

        return rootView
    }
}

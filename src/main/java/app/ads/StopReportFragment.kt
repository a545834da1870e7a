/*
 * Shows the user reports for one stop, plus a button for creating a new report. newInstance packs
 * the stop, city config, report types and reports into arguments, and onCreate unpacks them into
 * lateinit fields. onCreateView then inflates the binding and calls setupViews, which starts an
 * asynchronous load of report types. When that load completes, onStopReportsLoaded fills the list
 * or shows the empty-state message. Tapping the button logs an analytics event and then goes to
 * one of four places: the update prompt, login, profile setup or the report sheet.
 */
package app.ads

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import app.adapters.StopReportAdapter
import app.databinding.FragmentStopReportBinding
import app.dialog.RateAppSheet
import app.dialog.StopReportFragment as ReportSheetFragment
import app.util.AppUtils2
import app.util.AppUtils

import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.activities.StopDetailsActivity
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.ReportType
import com.fenrevo.fenrevo.objects.Stop
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.fenrevo.fenrevo.objects.UserReport

class StopReportFragment : Fragment() {

    private var context: Context? = null
    private lateinit var binding: FragmentStopReportBinding

    private lateinit var reportSheetFragment: ReportSheetFragment
    private lateinit var stopReportTypes: ArrayList<ReportType>
    /**
     * Held as the Parcelable list read from the arguments; onStopReportsLoaded casts it to a
     * UserReport list for the adapter, and an empty list selects the no-reports message.
     */
    private lateinit var stopReports : ArrayList<Parcelable>
    private lateinit var configCiudad: ConfigCiudad
    private lateinit var stop: Stop

    private fun setupViews() {
        binding.fabReport.extend()
        binding.fabReport.show()

        // After 6000 ms the extended button shrinks but stays visible.
        Handler().postDelayed({ collapseFab() }, 6000)
        binding.fabReport.setOnClickListener { onNewReportClicked(it) }
        // Report types are fetched again here even when they came in the arguments; the progress
        // indicator stays visible until this task succeeds.
        StopDetailsActivity.getReportTypes(activity?.applicationContext).addOnCompleteListener { task ->
            onStopReportsLoaded(
                task
            )
        }
    }

    private fun onNewReportClicked(v: View) {
        // Out-of-date app versions stop here, before analytics, login or profile checks run. The
        // cast assumes the host context is an AppCompatActivity.
        if (!AppUtils.isAppVersionUpToDate()) {
            val rateApp = RateAppSheet.newInstance()
            rateApp.show((requireContext() as AppCompatActivity).supportFragmentManager, "update_app_request")
            return
        }

        // Analytics event
        val bundle = Bundle()
        bundle.putString("user_id", UalabeeUser.getInstance().userId)
        bundle.putString("os", "android")
        // Location and stop coordinates are added only when present, so the event may lack the
        // lat/lng or stop_lat/stop_lng keys.
        UalabeeUser.getInstance()
            .location?.let{
                bundle.putDouble("lat", it.latitude)
                bundle.putDouble("lng", it.longitude)
            }
        bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().birthdayTimestamp)
        bundle.putString("user_gender", UalabeeUser.getInstance().gender)
        bundle.putString("city_id", configCiudad.cityId.toString())
        bundle.putString("city_name", configCiudad.cityName)
        bundle.putString("stop_address", stop.stopName)
        stop.transportType?.let { bundle.putInt("stop_transportation_type_id", it.transportTypeId)}
        bundle.putString("stop_transportation_type_name", stop.transportType?.name)
        stop.stopLat?.let { bundle.putDouble("stop_lat", it.toDouble())}
        stop.stopLon?.let { bundle.putDouble("stop_lng", it.toDouble())}
        bundle.putBoolean("is_affected_stop", stop.affected)
        bundle.putString("stop_id", stop.stopId)
        AppUtils2.logEvent(requireContext(), "new_stop_report_button", bundle)



        // The checks run in a fixed order: login, then initial profile setup, then the report
        // sheet. A logged-in user without profile setup never reaches the sheet.
        if (!AppUtils2.isLoggedIn(requireContext())) {
            AppUtils2.showLoginDialog(requireContext(), false, true)
        } else if (!UalabeeUser.getInstance().isInitProfileSetup) {
            AppUtils.openProfileSetup(configCiudad.cityId, requireContext())
        } else {
            // A new sheet is created on each tap. It needs the stop and city config before show,
            // and nothing is shown when fragmentManager is null.
            reportSheetFragment = ReportSheetFragment.createFragment()
            reportSheetFragment.setTheme(R.style.BottomSheetDialogThemeDark)
            reportSheetFragment.setStop(stop)
            reportSheetFragment.setCityConfig(configCiudad)
            fragmentManager?.let {
                reportSheetFragment.show(
                    it, "user_create_report"
                )
            }
        }
    }

    private fun onStopReportsLoaded(task: Task<*>) {
        // Both a failed task and a null result take the error branch.
        if (task.isSuccessful && task.result != null) {
            // The callback may arrive after the fragment is detached, so it returns before
            // touching binding or requireContext.
            if (!isAdded || activity == null) return

            binding.progressLoading.visibility = View.GONE
            stopReportTypes = task.result as ArrayList<ReportType>

            if (stopReports.isEmpty())
            {
                // Transport type ids 3 and 4 fill the message with the today_or_tomorrow string;
                // every other id, including null, uses today. For example, id 1 gives the today
                // wording.
                if (stop.transportType?.transportTypeId == 3 || stop.transportType?.transportTypeId == 4) {
                    binding.tvNoReports.text = String.format(
                        requireContext().getString(R.string.stop_details_no_report_label_ualabee),
                        requireContext().getString(R.string.today_or_tomorrow)
                    )
                } else {
                    binding.tvNoReports.text = String.format(
                        requireContext().getString(R.string.stop_details_no_report_label_ualabee),
                        requireContext().getString(R.string.today)
                    )
                }
                binding.layoutNoReports.visibility = View.VISIBLE
            }

            // The adapter is set whether or not the list is empty; with no reports it has no rows
            // and the no-reports layout is shown above it.
            @Suppress("UNCHECKED_CAST")
            binding.rvReports.adapter = StopReportAdapter(
                stopReports as ArrayList<UserReport>,
                stop,
                configCiudad,
                stopReportTypes
            )

        } else {
            task.exception?.printStackTrace()
            task.exception?.let { FirebaseCrashlytics.getInstance().recordException(it) }
            // super.getContext() is used because the private field named context shadows the
            // fragment's own. No toast appears if the fragment has no host.
            super.getContext()?.let { hostContext ->
                Toast.makeText(hostContext, R.string.stop_details_load_reports_has_failed_message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun collapseFab() {
        binding.fabReport.shrink()
    }

    fun attachContext(context: Context) {
        this.context = context
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 3 is handled. If the user is logged in afterwards, the login state and
        // user are refreshed and the existing rows are redrawn.
        if (requestCode == 3) {
            if (!AppUtils2.isLoggedIn(requireContext())) return

            AppUtils2.updateLoginState(requireContext(), true, -1)
            UalabeeUser.getInstance().initialize(requireContext(), true, false)
            binding.rvReports.adapter?.notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            it.getParcelable<Stop>("stop")?.let { stopNew -> stop = stopNew }
            it.getParcelable<ConfigCiudad>("config-ciudad")?.let { configCiudadNew -> configCiudad = configCiudadNew }
            it.getParcelableArrayList<ReportType>("stop-report-types")?.let { stopReportTypesNew -> stopReportTypes = stopReportTypesNew }
            it.getParcelableArrayList<Parcelable>("stop-reports")?.let { stopReportsNew -> stopReports = stopReportsNew }
        }
        // A transport type id of 0 is rewritten to 1 before any view code or analytics reads it.
        if (stop.transportType?.transportTypeId == 0) {
            stop.transportType?.transportTypeId = 1
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding must exist before setupViews, which reads it immediately.
        binding = FragmentStopReportBinding.inflate(inflater, container, false)
        setupViews()
        return binding.root
    }

    companion object {

        /**
         * stopReportTypes may be null. In that case onCreate skips it and the field stays unset
         * until the load in setupViews succeeds.
         */
        fun newInstance(
            stop: Stop,
            configCiudad: ConfigCiudad,
            stopReportTypes: ArrayList<ReportType>?,
            stopReports : ArrayList<Parcelable>
        ): StopReportFragment {
            val stopReportFragment = StopReportFragment()
            val args = Bundle()
            args.putParcelable("stop", stop)
            args.putParcelable("config-ciudad", configCiudad)
            args.putParcelableArrayList("stop-report-types", stopReportTypes)
            args.putParcelableArrayList("stop-reports", stopReports)
            stopReportFragment.arguments = args
            return stopReportFragment
        }
    }
}

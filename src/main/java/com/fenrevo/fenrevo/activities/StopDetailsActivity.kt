/*
 * Builds a stop's screen from its intent, and closes at once when either the stop or the city
 * config is missing. It then fills three areas independently: the arrivals fragment, the report
 * list (loaded in lifecycleScope along with the Firestore report types) and the picture pager from
 * StopPicturesActivity.loadPictures. The companion functions take the activity as a parameter,
 * exposing its binding, intent and stop to code outside it. They also let that code push a
 * reloaded stop or fresh arrivals into it, so stop and arrivalsFragment are shared state. A camera
 * result comes back through onActivityResult, uploads the picture and then reloads the pager.
 */
package com.fenrevo.fenrevo.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.adapters.StopPicturePagerAdapter
import app.adapters.StopReportAdapter
import app.databinding.ActivityStopDetailsBinding
import app.dialog.StopReportSheet
import app.dialog.StopReportFragment as ReportSheetFragment
import app.util.AppUtils
import app.styles.ApiClient
import app.util.AppUtils2
import base.BaseActivity
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.fragments.StopDetailsFragment
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.ReportType
import com.fenrevo.fenrevo.objects.Stop
import com.fenrevo.fenrevo.objects.StopArrival
import com.fenrevo.fenrevo.objects.UserReport
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import java.io.File

/**
 * A stop's screen: its next arrivals (StopDetailsFragment) and the validated reports users made
 * about it. Opened with extra-stop and extra-config-ciudad (and extra-color, extra-open-reports).
 */
class StopDetailsActivity : BaseActivity(), AppUtils2.ArrivalClickListener {
    lateinit var binding: ActivityStopDetailsBinding
    /**
     * Set only when both extras are present; otherwise onCreate returns before anything uses it.
     */
    lateinit var cityConfig: ConfigCiudad
    /**
     * Replaced by setStop with a reloaded stop, and refreshArrivals replaces its arrivals.
     */
    var stop: Stop? = null
    /**
     * From extra-color, else the stop's transport type colour. The options sheet gets an empty
     * string when both are absent.
     */
    private var color: String? = null
    private lateinit var arrivalsFragment: StopDetailsFragment
    /**
     * Both lists hold whatever the last showReports call was given.
     */
    private var reportsShown: ArrayList<UserReport> = ArrayList()
    private var reportTypes: ArrayList<ReportType> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityStopDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val config: ConfigCiudad? = intent.getParcelableExtra("extra-config-ciudad")
        stop = intent.getParcelableExtra("extra-stop")
        if (config == null || stop == null) {
            finish()
            return
        }
        cityConfig = config
        color = intent.getStringExtra("extra-color") ?: stop?.transportType?.color
        binding.stopName.text = stop?.stopName

        arrivalsFragment = StopDetailsFragment()
        // commitNow adds the fragment synchronously, so it exists before onCreate goes on to the
        // loads below.
        supportFragmentManager.beginTransaction().replace(R.id.stop_arrivals_container, arrivalsFragment).commitNow()
        // Opened for its reports (e.g. from an affected leg), the reports take the whole screen.
        if (intent.getBooleanExtra("extra-open-reports", false)) {
            binding.stopArrivalsContainer.visibility = View.GONE
        }

        binding.reportsRecyclerView.layoutManager = LinearLayoutManager(this)
        binding.newReportButton.setOnClickListener { onNewReportClick() }
        binding.stopOptionsButton.setOnClickListener { onOptionsClick() }
        loadReports()
        loadPictures()
    }

    /** The report sheet (type, affected arrivals, form); it refreshes reportsRecyclerView once sent. */
    private fun onNewReportClick() {
        // Reporting needs a signed-in user. Without one, the login dialog is shown and no sheet
        // opens.
        if (!AppUtils2.isLoggedIn(this)) {
            AppUtils2.showLoginDialog(this, false, true)
            return
        }
        val sheet = ReportSheetFragment.createFragment()
        sheet.setStop(stop!!)
        sheet.setCityConfig(cityConfig)
        sheet.show(supportFragmentManager, "user_create_report")
    }

    /** The stop's actions: street view, share, picture upload, review, edit. */
    private fun onOptionsClick() {
        val currentStop = stop ?: return
        StopReportSheet.create(cityConfig, currentStop, color ?: "", currentStop.arrivals ?: ArrayList(),
            { takePicture() }, this).show(supportFragmentManager, "stop_report_sheet")
    }

    private fun takePicture() {
        // A null intent returns without launching the camera. The file name must match the one
        // onActivityResult reads back.
        val intent = AppUtils.getTakePictureIntent(this, "tmp_stop_pic.webp") ?: return
        @Suppress("DEPRECATION")
        startActivityForResult(intent, 1)
    }

    /** Up to three of the stop's pictures and the "add picture" page. */
    private fun loadPictures() {
        val currentStop = stop ?: return
        // A failed load still builds the pager, from an empty list.
        StopPicturesActivity.loadPictures(currentStop, cityConfig).addOnCompleteListener { task ->
            val pictures = if (task.isSuccessful) task.result else emptyList()
            binding.stopPicturesPager.adapter = StopPicturePagerAdapter(ArrayList(pictures), this, currentStop, cityConfig)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1: the camera wrote the new picture of the stop; 2: back from all the stop's pictures.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // The whole picture is read into memory before the upload. The pager is reloaded when
            // the upload completes, whether it succeeded or failed.
            val file = File(File(filesDir, "images"), "tmp_stop_pic.webp")
            StopPicturesActivity.uploadPicture(stop!!, cityConfig, file.readBytes()).addOnCompleteListener { loadPictures() }
        } else if (requestCode == 2) {
            // Request 2 reloads the pictures whatever the result code.
            loadPictures()
        }
    }

    private fun loadReports() {
        val currentStop = stop ?: return
        // Runs in lifecycleScope, so the load is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            val url = ApiClient.getBaseUrl() + "userReports/getValidatedStopReports"
            @Suppress("UNCHECKED_CAST")
            val reports = FetchReportsAsync(cityConfig.cityId, currentStop, url, UserReport::class.java).run() as List<UserReport>?
            val types = try { getReportTypes(this@StopDetailsActivity).await() } catch (e: Exception) { null }
            showReports(ArrayList(reports ?: emptyList()), types ?: ArrayList())
            binding.loadingReports.visibility = View.GONE
        }
    }

    private fun showReports(reports: ArrayList<UserReport>, types: ArrayList<ReportType>) {
        reportsShown = reports
        reportTypes = types
        binding.reportsRecyclerView.adapter = StopReportAdapter(reports, stop!!, cityConfig, types)
    }

    /**
     * Both arrival callbacks open the same route screen.
     */
    override fun onArrivalDetailClick(arrival: StopArrival) = onArrivalClick(arrival)

    /** The arrival's line, on the arrival's trip. */
    override fun onArrivalClick(arrival: StopArrival) {
        // An arrival whose trip has no route opens nothing.
        val route = arrival.trip.route ?: return
        val intent = Intent(this, RouteDetailsActivity::class.java)
        intent.putExtra("extra-config-ciudad", cityConfig)
        // The cast selects the Parcelable overload of putExtra.
        intent.putExtra("extra-route", route as Parcelable)
        intent.putExtra("extra-shape-id", arrival.trip.shapeId)
        startActivity(intent)
    }

    override fun onCrowdClick(arrival: StopArrival) {}

    companion object {
        /**
         * Reads the stop from the intent rather than the stop field, so it gives the id the screen
         * was opened with, even after setStop.
         */
        fun getStopIdArg(activity: StopDetailsActivity): String? =
            activity.intent.getParcelableExtra<Stop>("extra-stop")?.stopId

        fun getContextOf(activity: StopDetailsActivity): Context = activity

        fun getBinding(activity: StopDetailsActivity) = activity.binding

        /** Keeps the freshly loaded stop; its transport type stays the one it was opened with. */
        fun setStop(activity: StopDetailsActivity, stop: Stop?) {
            // A null stop is ignored and the current one is kept.
            if (stop == null) return
            // Copies the old transport type only when the reloaded stop has none; a stop that has
            // its own keeps it.
            if (stop.transportType == null) stop.transportType = activity.stop?.transportType
            activity.stop = stop
            activity.binding.stopName.text = stop.stopName
        }

        suspend fun loadStop(activity: StopDetailsActivity) = LoadStopDetailsTask(activity).run()

        /** Fetches the stop's next arrivals (stops/getArrivals) and shows them. */
        suspend fun refreshArrivals(activity: StopDetailsActivity) {
            // Returns without a stop, and also when the fetch gives null; in both cases the
            // arrivals already shown stay.
            val stop = activity.stop ?: return
            val arrivals = FetchArrivalsTask(activity.cityConfig.cityId, stop.stopId).run() ?: return
            // Also stored on the stop, so the options sheet, which reads stop.arrivals, gets the
            // latest list.
            stop.arrivals = ArrayList(arrivals)
            activity.arrivalsFragment.showArrivals(arrivals)
        }

        /** The validated reports of [stop] (userReports/getValidatedStopReports). */
        fun loadStopReportsAsync(cityId: Int, stop: Stop): Deferred<List<UserReport>?> =
            GlobalScope.async(Dispatchers.IO) { FetchValidatedReports(cityId, stop).run() }

        /** The report types users can pick (Firestore /global/alert_types/data). */
        fun getReportTypes(context: Context?): Task<ArrayList<ReportType>?> =
            AppUtils2.getFirestore().collection("/global/alert_types/data").get().continueWith { task ->
                task.result?.documents?.mapTo(ArrayList()) { ReportType(it) }
            }

        /** Logs a stop report sheet action [event]; [isRemoval] tells a removal request from a review. */
        fun openDetails(
            cityConfig: ConfigCiudad, stop: Stop, color: String?, event: String, isRemoval: Boolean?, context: Context
        ) {
            // Every value except the transport type id and is_removal is sent as a string. Those
            // two are added only when present.
            val params = Bundle()
            params.putString("city_id", cityConfig.cityId.toString())
            params.putString("stop_id", stop.stopId)
            params.putString("stop_name", stop.stopName)
            params.putString("stop_color", color)
            stop.transportType?.let { params.putInt("stop_transportation_type_id", it.transportTypeId) }
            isRemoval?.let { params.putBoolean("is_removal", it) }
            params.putString("os", "android")
            AppUtils2.logEvent(context, event, params)
        }
    }
}

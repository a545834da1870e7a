/*
 * Runs a bottom-sheet flow for reporting a problem at a transit stop: pick a report type,
 * optionally pick affected arrivals, fill a form, then send the report. Each step is a child
 * fragment placed into the contentFragment container, and each one reports back through a callback
 * lambda that moves the flow forward: type panel to onReportTypeSelected, arrivals panel to
 * onArrivalsResult, form to buildReportPayload, then an optional picture upload, submitReport and
 * onReportSent. The steps share reportType, previousReportType, affectedArrivals and the back
 * button, whose click listener is rebound at each step. setStop and setCityConfig must be called
 * before the sheet is created, because the first panel is built from the stop and the payload and
 * arrival requests read the city config.
 */
package app.dialog

import app.format.DateFormatter

import app.ads.AffectedRoutesFragment
import app.ads.ReportFragment
import app.ads.ReportTypeFragment

import app.databinding.ErrorDialogBinding

import app.styles.ApiClient
import app.styles.BuildConfig

import app.util.AppUtils2

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.tasks.Task
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.activities.MapsActivity
import com.fenrevo.fenrevo.activities.StopDetailsActivity
import app.adapters.StopReportAdapter
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.ReportType
import com.fenrevo.fenrevo.objects.Stop
import com.fenrevo.fenrevo.objects.StopArrival
import com.fenrevo.fenrevo.objects.UalabeeUser

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

import java.net.URLEncoder
import java.util.Date

/**
 * Bottom-sheet host for the report steps; the child fragments are kept in fields so that moving
 * back and forth reuses the same instances.
 */
class StopReportFragment : BottomSheetDialogFragment() {
    /**
     * Inflated in onCreateView; the key listener and every step callback read it, so none of them
     * may run before the view exists.
     */
    lateinit var binding: ErrorDialogBinding
    private var theme = R.style.DialogTheme
    /**
     * Null until setStop; most steps dereference it with !!, so the sheet cannot go past the first
     * panel without it.
     */
    private var stop: Stop? = null
    private lateinit var configCiudad: ConfigCiudad
    /**
     * The type chosen most recently in the type panel; buildReportPayload and
     * createReportFormFragment read it with !!, so the form is only built after a selection.
     */
    @JvmField
    var reportType: ReportType? = null
    @JvmField
    var transportFragment: ReportTypeFragment? = null

    @JvmField
    var arrivalsFragment: AffectedRoutesFragment? = null

    @JvmField
    var reportFormFragment: ReportFragment? = null
    /**
     * Must be assigned by onArrivalsResult before the form submits, because buildReportPayload
     * iterates it and an unassigned lateinit throws on read.
     */
    private lateinit var affectedArrivals: ArrayList<StopArrival>
    /**
     * Set in onAttach; used for display metrics, UI-thread posting and host-activity views,
     * including the report list refresh that runs after the sheet is dismissed.
     */
    private lateinit var activityContext: Activity


    /**
     * The type that was active when the user re-entered type selection; onArrivalsResult compares
     * it with reportType to decide whether the cached form is stale, and then clears it.
     */
    private var previousReportType: ReportType? = null
    /**
     * The lambda sends the form's result bundle to buildReportPayload, so the form itself never
     * submits anything.
     */
    private fun createReportFormFragment(): ReportFragment {
        return ReportFragment.newInstance(reportType!!) { bundle ->
            buildReportPayload(bundle)
        }
    }

    /**
     * Builds the report JSON from the form bundle plus the stop, city, user and affected arrivals.
     * When "question_option" or "duration" is absent, the maps stay empty, their lookups give
     * null, and org.json's put with a null value drops the "option_value" and "duration" keys
     * instead of storing null.
     */
    private fun buildReportPayload(bundle: Bundle) {
        var selectedReportOption = HashMap<String?, Any?>()
        var selectedDurationOption = HashMap<String?, Any?>()
        if (bundle.getSerializable("question_option") != null)
            selectedReportOption = bundle.getSerializable("question_option") as HashMap<String?, Any?>
        if (bundle.getSerializable("duration") != null)
            selectedDurationOption = bundle.getSerializable("duration") as HashMap<String?, Any?>
        val reportText = bundle.getString("comment")

        val json = JSONObject().apply {
            put("user_nickname", UalabeeUser.getInstance().nickname)
            put("city_id", configCiudad.cityId.toString())
            put("city_name", configCiudad.cityName)
            // This is a Firestore sentinel object, not a time value.
            put("timestamp", FieldValue.serverTimestamp())
            // Every new report starts as status 0, "pending".
            put("status_id", 0)
            put("status_name", "pending")
            put("duration", selectedDurationOption["key"])
            put("report_text", reportText)
            put("report_type", reportType!!.id)
            put("icon_url", reportType!!.iconUrl)

            put("address", stop!!.stopName)

            put("option_value", selectedReportOption["name"])
            put("entity_type_id", "stop")
            // onReportSent reads this value back as the report id used in the share link and the
            // analytics event, so that id is the stop id. A null stopId becomes the text "null".
            put("entity_id", stop?.stopId.toString())

            put("send_push", reportType!!.sendPush)
            // onReportSent reads this key back with getString to build the share link path.
            put("transportation_type_id", stop!!.transportType?.transportTypeId)

            put("report_location", JSONObject().apply {
                put("lat", stop!!.stopLat)
                put("lng", stop!!.stopLon)
            })
            // One object per selected arrival. The route fields use safe calls, so an arrival
            // without a route gives null and the key is dropped.
            put("affected_routes", JSONArray().apply {
                for (arrival in affectedArrivals) {
                    val routeData = JSONObject().apply {
                        put("route_id", arrival.trip.routeId)
                        put("route_short_name", arrival.trip.route?.routeShortName)
                        put("color", arrival.trip.route?.routeColor)
                        put("trip_headsign", arrival.trip.tripHeadSign)
                        put("direction_id", arrival.trip.directionId)
                        put("shape_id", arrival.trip.shapeId)
                    }
                    put(routeData)
                }
            })
        }

        // If the user attached a picture, it is uploaded first and the report is sent only from
        // the upload callback. Otherwise the report is sent right away.
        val reportPicPath = bundle.getString("picture_path")
        val userUploadedPic = bundle.getBoolean("user_uploaded_pic")
        if (userUploadedPic) {
            MapsActivity.uploadReportImage(reportPicPath)
                .addOnCompleteListener { task ->
                    onPictureUploaded(json, task)
                }
        } else {
            submitReport(json)
        }
    }

    /**
     * On a successful upload, the task result is stored as report_picture_url and the report is
     * sent. If the upload fails or storing the result throws, an error toast is shown and nothing
     * is sent.
     */
    private fun onPictureUploaded(json: JSONObject, task: Task<*>) {
        if (task.isSuccessful)
        {
            try {
                json.put("report_picture_url", task.result)
                submitReport(json)
            }
            catch(e: Exception) {
                e.printStackTrace()
                Toast.makeText(context, R.string.error_saving_report, Toast.LENGTH_SHORT).show()
            }
        }
        else {
            Toast.makeText(context, R.string.error_saving_report, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The save task is cast unchecked to Task<JSONObject>, because onReportSent reads its result
     * as a JSONObject.
     */
    private fun submitReport(json: JSONObject) {
        MapsActivity.saveReportAsync(json)
            .addOnCompleteListener { task -> @Suppress("UNCHECKED_CAST") onReportSent(json, task as Task<JSONObject>) }
    }

    /**
     * On success, logs a "user_stop_report_sent" analytics event. It then looks at the server
     * result: "429" keeps the sheet open so the user can retry, and any other value dismisses the
     * sheet, shows the share toast and reloads the host's report list. A failed task, a null
     * result or an exception while handling it all end in the same error toast.
     */
    private fun onReportSent(
        json: JSONObject,
        task: Task<JSONObject>
    ) {
        if (task.isSuccessful) {
            val res = task.result
            val reportId = json.getString("entity_id")
            val transportationTypeId = json.getString("transportation_type_id")

            val cityId = configCiudad.cityId.toString()
            val userId = UalabeeUser.getInstance().userId

            val bundle = Bundle()
            bundle.putString("user_id", userId)
            bundle.putString("os", "android")

            // The user's coordinates are added only when a location is known.
            if (UalabeeUser.getInstance().location != null) {
                bundle.putDouble("lat", UalabeeUser.getInstance().location.latitude)
                bundle.putDouble("lng", UalabeeUser.getInstance().location.longitude)
            }
            bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().birthdayTimestamp)
            bundle.putString("user_gender", UalabeeUser.getInstance().gender)
            bundle.putString("city_id", cityId)
            bundle.putString("city_name", configCiudad.cityName)
            bundle.putString("stop_address", stop?.stopName)
            bundle.putString("stop_transportation_type_id", transportationTypeId)

            // Stop coordinates are widened to Double and left out when null.
            val stopLat = stop?.stopLat
            if (stopLat != null) {
                bundle.putDouble("stop_lat", stopLat.toDouble())
            }
            val stopLon = stop?.stopLon
            if (stopLon != null)
            {
                bundle.putDouble("stop_lng", stopLon.toDouble())
            }
            bundle.putString("stop_id", stop?.stopId)
            bundle.putString("report_id", reportId)

            AppUtils2.logEvent(context, "user_stop_report_sent", bundle)

            if (res != null) {
                try {
                    // Only this exact string keeps the sheet open. Hiding the loading view and
                    // re-enabling the action button lets the same form be submitted again.
                    if (res.getString("result") == "429") {
                        MapsActivity.createInfoDialog(context).show()

                        // Local copy that shadows the binding field.
                        val binding = this.binding
                        binding.loadingView.setVisibility(View.GONE)
                        binding.actionButton.setEnabled(true)
                    }
                    else {
                        this.dismiss()

                        // The share link uses the Firebase display name and falls back to the
                        // anonymous string, while the toast message below uses the app user's
                        // display name.
                        var displayName = FirebaseAuth.getInstance().currentUser?.displayName
                        if (displayName == null)
                            displayName = getString(R.string.anonymous);

                        // URLEncoder uses form encoding, so a referrer name "A B" becomes "A+B".
                        val shareUrl =
                            "https://transit-app.example/stop_reports/$cityId/$transportationTypeId/$reportId?invitedby=" + userId + "&referrerName=" + URLEncoder.encode(displayName, "UTF-8") + "&logEvent=share_stop_report"
                        val date = DateFormatter().format(Date())
                        val message =
                            "Reportado por " + UalabeeUser.getInstance().displayName + ", " + date
                        MapsActivity.showReportToast(
                            shareUrl,
                            reportType!!.name,
                            message,
                            json,
                            activityContext
                        )

                        // Starts loading the stop's reports now and returns a deferred result that
                        // the main-thread coroutine below awaits.
                        val stopReportsDeferred = StopDetailsActivity.loadStopReportsAsync(
                            configCiudad.cityId,
                            stop!!
                        )

                        // Refresh the stop's report list once the reports are loaded
                        GlobalScope.launch(Dispatchers.Main) {
                            // await suspends the coroutine without blocking the main thread. A
                            // null result leaves the host list and its loader unchanged.
                            val reports = stopReportsDeferred.await()

                            if (reports != null) {

                                // Looked up through activityContext because the sheet is already
                                // dismissed. The host must contain this RecyclerView with a
                                // StopReportAdapter, or the cast below throws and the catch shows
                                // the error toast.
                                val recyclerView =
                                    activityContext.findViewById<RecyclerView>(
                                        R.id.reportsRecyclerView
                                    )
                                val adapter = recyclerView.adapter as StopReportAdapter
                                // The adapter gets a fresh ArrayList copy of the loaded reports.
                                adapter.updateReports(ArrayList(reports))
                                adapter.notifyDataSetChanged()

                                val loader =
                                    activityContext.findViewById<LinearLayout>(R.id.loadingReports)
                                loader.setVisibility(View.GONE)
                            }
                        }
                    }
                } catch (ex: Exception) {
                    // Any exception while handling the result is printed and reported through the
                    // host activity, because the sheet may already be gone.
                    ex.printStackTrace()
                    Toast.makeText(activityContext, R.string.error_saving_report, Toast.LENGTH_SHORT).show()
                }
            }
            else
            {
                Toast.makeText(context, R.string.error_saving_report, Toast.LENGTH_SHORT).show()
            }
        }
        else {
            Toast.makeText(context, R.string.error_saving_report, Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * Must be called before the sheet is shown; the payload, the arrivals request and the share
     * link all read it.
     */
    fun setCityConfig(configCiudad: ConfigCiudad) {
        this.configCiudad = configCiudad
    }

    fun setTheme(theme: Int) {
        this.theme = theme
    }

    /**
     * Must be called before onCreateView, which builds the first panel from the stop's transport
     * type.
     */
    fun setStop(stop: Stop) {
        this.stop = stop
    }

    /**
     * The sheet's own view sits inside the bottom-sheet container; clearing that container's
     * background lets only this layout's drawing show.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // makes the sheet's container transparent
        val view = requireView().parent as View
        val windowColor = 0 // transparent
        view.setBackgroundColor(windowColor)
    }

    /**
     * Keeps the host activity for work that outlives the sheet or needs the window, such as
     * display metrics and runOnUiThread.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        activityContext = activity
    }
    /**
     * Adds a show listener that sizes the sheet and a key listener that turns the back key into
     * one step back through the flow.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        dialog.setOnShowListener { shownDialog -> onDialogShow(shownDialog) }
        dialog.setOnKeyListener(object : DialogInterface.OnKeyListener {
            override fun onKey(dialogInterface: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
                // Only a key-up that was not canceled acts, so one press moves one step. Returning
                // true consumes the key, so the dialog does not close by default.
                if (keyCode == KeyEvent.KEYCODE_BACK && event != null) {
                    if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) {
                        // On the form, back returns to the arrivals. On the type panel, it closes
                        // the dialog. Anywhere else it does whatever the back button's current
                        // listener does.
                        if (arrivalsFragment != null && reportFormFragment != null && reportFormFragment!!.isAdded) {
                            binding.backButton.performClick() // Go back to the affected arrivals

                        } else if (transportFragment != null && transportFragment!!.isAdded) {
                            dialogInterface?.cancel() // Close the dialog
                        } else {
                            binding.backButton.performClick()
                        }
                        return true
                    }
                }
                return false
            }
        })
        return dialog
    }

    /**
     * Sets the peek height to 65% of the screen, forces the expanded state, and locks dragging
     * when the sheet nearly fills the screen. For example, on a 2000 px screen the peek is 1300
     * px, and a 1750 px sheet leaves a gap of 250, which is 300 or less, so dragging is turned
     * off.
     */
    private fun onDialogShow(dialogInterface: DialogInterface) {
        val bottomSheet = (dialogInterface as BottomSheetDialog).findViewById<FrameLayout>(R.id.design_bottom_sheet)

        // Get the screen height
        val displayMetrics = DisplayMetrics()
        activityContext.windowManager.defaultDisplay.getMetrics(displayMetrics)
        val screenHeight = displayMetrics.heightPixels

        // Set the peek height to 65% of the screen
        BottomSheetBehavior.from(bottomSheet!!).peekHeight = (screenHeight * 0.65).toInt()
        // Requests a new layout so the changed peek height takes effect.
        view?.requestLayout()

        // Force expanded state initially
        BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_EXPANDED

        // Disable dragging when the sheet nearly fills the screen
        val bottom = bottomSheet.height
        if (screenHeight - bottom <= 300) {
            BottomSheetBehavior.from(bottomSheet).isDraggable = false
        }
    }

    /**
     * Inflates the layout and adds the type panel when the stop has a transport type. The back
     * button starts hidden because the first panel has no previous step. The close button
     * dismisses the sheet.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = ErrorDialogBinding.inflate(layoutInflater)
        val rootView = binding.getRoot()

        transportFragment = this.createTransportFragment()
        // Uses add rather than replace because the container is still empty at this point.
        if (transportFragment != null && !transportFragment!!.isAdded) {
            binding.titleText.setText(R.string.select_transport_type)
            childFragmentManager.beginTransaction().add(R.id.contentFragment, transportFragment!!).commit()
        }

        binding.backButton.setVisibility(View.GONE)
        binding.closeButton.setOnClickListener { view: View -> this.onCloseClick(view) }
        return rootView
    }

    private fun onCloseClick(view: View) {
        this.dismiss()
    }

    /**
     * Returns null when the stop or its transport type is missing. The lambda sends the selected
     * type to onReportTypeSelected.
     */
    fun createTransportFragment(): ReportTypeFragment? {
        if (stop?.transportType == null) return null
        return ReportTypeFragment.newInstance(stop?.transportType!!.transportTypeId) { bundle ->
            onReportTypeSelected(bundle)
        }
    }

    /**
     * Handles a type selection. It may launch a type-specific activity, and for types that need
     * arrivals it moves to the arrivals panel, fetching arrivals first when the stop has none.
     * Types without selectArrivals leave the type panel in place.
     */
    private fun onReportTypeSelected(bundleResult: Bundle) {
        val transaction = childFragmentManager.beginTransaction()
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)

        // This keeps the old type only when nothing is stored yet. For example, after type A was
        // used, choosing B stores A here, so onArrivalsResult sees A != B and rebuilds the form.
        if (previousReportType == null) previousReportType = reportType
        val selectedReportType = bundleResult.getParcelable<ReportType?>("report_type_selected")

        if (selectedReportType != null) {
            reportType = selectedReportType
            // The class name is the package name plus ".activities." plus intentAction. The
            // activity is started for result with request code 13. A missing class is ignored, and
            // the flow still continues below.
            if (reportType!!.intentAction != null) {
                try {
                    val fullClassName = context?.packageName + ".activities." + reportType?.intentAction
                    val activityClass = Class.forName(fullClassName)
                    val intent = Intent(context, activityClass)
                    ActivityCompat.startActivityForResult(
                        context as AppCompatActivity, intent, 13, null
                    )
                } catch (e: ClassNotFoundException) {
                    // no activity for this report type
                }
            }

            // Compared with true, so a null selectArrivals counts as false.
            if (reportType!!.selectArrivals == true) {
                binding.titleText.setText(R.string.affected_routes)
                binding.backButton.setVisibility(View.VISIBLE)
                binding.backButton.setOnClickListener { view: View ->
                    this.resetToTransportPanelFromSelect(view) }

                // When the stop has no arrivals yet, loadArrivals fetches them and shows the panel
                // itself, so this method returns early.
                if (arrivalsFragment == null) {
                    if (stop?.arrivals == null || stop!!.arrivals!!.isEmpty()) {
                        loadArrivals()
                        return
                    }
                    arrivalsFragment = createArrivalsFragment()
                }

                if (!arrivalsFragment!!.isAdded) {
                    binding.titleText.setText(R.string.title_affected_arrivals)
                    childFragmentManager
                        .beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                        .replace(R.id.contentFragment, arrivalsFragment!!)
                        .commit()
                }
            }
        } else {
            Toast.makeText(context, R.string.cant_select_report_type, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Back action while the arrivals panel is showing: brings the type panel back with a reverse
     * animation and hides the back button.
     */
    private fun resetToTransportPanelFromSelect(view: View) {
        binding.titleText.setText(R.string.select_transport_type)
        if (transportFragment != null) {
            if (!transportFragment!!.isAdded) {
                childFragmentManager
                    .beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right).replace(
                        R.id.contentFragment,
                        transportFragment!!
                    ).commit()
            }
        }
        binding.backButton.setVisibility(View.GONE)
    }

    /**
     * Requires the stop. The lambda sends the chosen arrivals to onArrivalsResult.
     */
    private fun createArrivalsFragment(): AffectedRoutesFragment {
        return AffectedRoutesFragment.newInstance(stop!!) { bundle ->
            onArrivalsResult(bundle)
        }
    }

    /**
     * Stores the chosen arrivals, points the back button at the arrivals panel, and shows the
     * form, reusing the cached form unless the type changed.
     */
    private fun onArrivalsResult(bundleResult: Bundle) {
        binding.titleText.setText(reportType!!.name)

        // When the list is missing, a toast is shown, affectedArrivals keeps its earlier value,
        // and the form is still shown.
        val selectedArrivals = bundleResult.getParcelableArrayList<StopArrival>("affected_arrivals")
        if (selectedArrivals != null) {
            affectedArrivals = selectedArrivals
        } else
            Toast.makeText(context, R.string.cant_select_report_type, Toast.LENGTH_SHORT).show()

        binding.backButton.setOnClickListener { view: View -> this.showArrivals(view) }

        // If the form exists and previousReportType is null or equal to reportType, the cached
        // form is kept. A new form always clears previousReportType.
        if (reportFormFragment != null) {
            if (previousReportType != null && previousReportType != reportType) {
                previousReportType = null
                reportFormFragment = createReportFormFragment()
            }
        } else {
            previousReportType = null
            reportFormFragment = createReportFormFragment()
        }

        if (!reportFormFragment!!.isAdded) {
            childFragmentManager
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                .replace(R.id.contentFragment, reportFormFragment!!)
                .commit()
        }
    }

    /**
     * Back action from the form. arrivalsFragment is set here because this listener is only
     * installed after the arrivals panel has returned a result. The next back press goes to the
     * type panel.
     */
    private fun showArrivals(view: View) {
        binding.titleText.setText(R.string.title_affected_arrivals)

        if (!arrivalsFragment!!.isAdded) {
            childFragmentManager
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right).replace(
                    R.id.contentFragment,
                    arrivalsFragment!!
                ).commit()
        }
        binding.backButton.setOnClickListener { view: View -> this.resetToTransportPanel(view) }
    }

    /**
     * Fetches the stop's arrivals on an IO coroutine with a POST of city_id and stop_id. The
     * "result" array is parsed into stop.arrivals. Whether or not the request succeeds, the
     * arrivals panel is then created and shown on the UI thread.
     */
    private fun loadArrivals() {
        Toast.makeText(context, getString(R.string.loading_arrivals), Toast.LENGTH_SHORT).show()

        GlobalScope.launch(Dispatchers.IO) {
            val urlGetStopArrivals = ApiClient.getBaseUrl() + "stops/getArrivals"
            try {
                val jsonData = JSONObject()
                jsonData.put("city_id", configCiudad.cityId)
                jsonData.put("stop_id", stop?.stopId)

                val jsonResult = ApiClient.request(
                    urlGetStopArrivals,
                    jsonData,
                    "POST",
                    BuildConfig.VERSION_CODE.toInt(),
                    null
                )

                // Builds the runtime type ArrayList<StopArrival> so Gson can parse a generic list
                // despite type erasure.
                val listType = TypeToken.getParameterized(ArrayList::class.java, StopArrival::class.java).type

                val resultArrays = jsonResult.optJSONArray("result")
                stop!!.arrivals = Gson().fromJson(resultArrays.toString(), listType)

            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Runs after the try block, so a failed request still opens the panel with whatever
            // arrivals the stop already had.
            arrivalsFragment = createArrivalsFragment()
            if (!arrivalsFragment!!.isAdded) {
                activityContext.runOnUiThread {
                    showArrivalsFragment()
                }
            }
        }
    }

    /**
     * Replaces the content unconditionally; the caller has already checked that the fragment is
     * not added.
     */
    private fun showArrivalsFragment() {
        binding.titleText.setText(R.string.title_affected_arrivals)
        childFragmentManager.beginTransaction()
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .setCustomAnimations(
                R.anim.enter_from_right,
                R.anim.exit_to_left
            )
            .replace(R.id.contentFragment, arrivalsFragment!!)
            .commit()
    }

    /**
     * Back action from the arrivals panel after a form was reached: returns to the type panel and
     * hides the back button.
     */
    private fun resetToTransportPanel(view: View) {
        binding.titleText.setText(R.string.select_transport_type)

        if (transportFragment != null) {
            if (!transportFragment!!.isAdded) {
                childFragmentManager.beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right)
                    .replace(R.id.contentFragment, transportFragment!!)
                    .commit()
            }
        }
        binding.backButton.setVisibility(View.GONE)
    }
    companion object {
        /**
         * Plain constructor. Callers still have to call setStop and setCityConfig before showing
         * the sheet.
         */
        fun createFragment(): StopReportFragment {
            return StopReportFragment()
        }
    }
}

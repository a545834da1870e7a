/*
 * Shows a bottom sheet of actions for one transit stop: Street View, reporting the stop, editing
 * it, sharing a link to it and adding a picture. create() packs the stop, city config, colour and
 * arrivals into the fragment arguments and hands over the caller's context and picture listener,
 * and onCreateView reads the arguments back and hides the options the city config turns off. The
 * report and edit paths check the app version, the connection and the profile, dismiss the sheet,
 * then run a Firestore query for this user's newest pending record on this stop. From the query
 * result they open StopEditActivity, a dialog to resume the pending record, a too-soon toast, or a
 * feedback dialog that writes to the "feedback" collection and shows a points toast. Everything
 * that runs after dismiss() goes through fragmentContext, because context is no longer reliable by
 * then.
 */
package app.dialog

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.preference.PreferenceManager
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.firestore.Query
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.activities.StopDetailsActivity
import com.fenrevo.fenrevo.activities.StopEditActivity
import com.fenrevo.fenrevo.objects.ActionType
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Stop
import com.fenrevo.fenrevo.objects.StopArrival
import com.fenrevo.fenrevo.objects.UalabeeUser
import app.styles.BuildConfig
import app.util.AppUtils
import app.util.AppUtils2
import java.util.Date
import java.util.HashMap
import java.util.concurrent.TimeUnit

/**
 * Must be built through create(), because onCreateView reads the "stop", "config_ciudad",
 * "stop_arrivals" and "stop_color" arguments with !!, so a missing argument throws a
 * NullPointerException as soon as the view is built.
 */
class StopReportSheet : BottomSheetDialogFragment() {

    /**
     * Filled from the arguments in onCreateView, so any handler that reads it before the view
     * exists throws UninitializedPropertyAccessException.
     */
    lateinit var stop: Stop
    lateinit var cityConfig: ConfigCiudad
    /**
     * These are the arrivals the caller passed in. The resume-pending-edit dialog sends them to
     * the editor, while openStopEditor sends stop.arrivals instead.
     */
    lateinit var stopArrivals: ArrayList<StopArrival>
    /**
     * Passed on unchanged to StopDetailsActivity.openDetails and StopEditActivity, and never read
     * by the sheet itself.
     */
    lateinit var color: String
    /**
     * Assigned in create, or from the attached context when the system recreates the sheet.
     * Callbacks use it instead of context because they run after dismiss().
     */
    lateinit var fragmentContext: Context
    /**
     * Assigned only in onEditReportClick. showFeedbackToast inflates with it, so the points toast
     * depends on the edit path having run first in this sheet's lifetime.
     */
    lateinit var onCreateViewLayoutInflater: LayoutInflater
    /**
     * Set only by create(). onUploadPictureClick checks isInitialized, so a sheet the system
     * recreated without the listener dismisses without a callback instead of crashing.
     */
    private lateinit var addPictureListener: AppUtils2.PictureAddListener
    /**
     * Replaced by the list parsed from the "pref-action-types" preference after each successful
     * feedback write, and read only to find the points for one action id.
     */
    var actionTypes: ArrayList<ActionType> = arrayListOf()

    /**
     * A context already set by create() takes precedence. The attached context fills
     * fragmentContext only when nothing set it, for example after system recreation.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (!::fragmentContext.isInitialized) {
            fragmentContext = context
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The inflated root's parent is the sheet container, and clearing its background leaves
        // only the layout's own background visible.
        val parentLayout = requireView().parent as View
        parentLayout.setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * The show listener moves the sheet to STATE_EXPANDED every time the dialog appears, so it
     * opens at full height instead of starting at BottomSheetBehavior's collapsed peek height.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        dialog.setOnShowListener {
            val bottomSheetDialog = it as BottomSheetDialog
            val container =
                bottomSheetDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)!!
            val behavior = BottomSheetBehavior.from(container)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.s_dialog_stop_report, container, false)
        val stopReportLayout = root.findViewById<RelativeLayout>(R.id.stop_report_layout)
        val reportLayout = root.findViewById<RelativeLayout>(R.id.report_layout)
        val editReportLayout = root.findViewById<RelativeLayout>(R.id.edit_report_layout)
        val shareStopLayout = root.findViewById<RelativeLayout>(R.id.share_stop_layout)
        val uploadPictureLayout = root.findViewById<RelativeLayout>(R.id.upload_picture_layout)

        // When the boolean resource is false the share row becomes GONE. Its listener is still
        // attached below but cannot be tapped.
        if (!resources.getBoolean(R.bool.canShowShareButton)) {
            shareStopLayout.visibility = View.GONE
        }

        // The arguments are read here rather than in onCreate, so these fields are only usable
        // once the view has been created.
        stop = requireArguments().getParcelable("stop")!!
        cityConfig = requireArguments().getParcelable("config_ciudad")!!
        stopArrivals = requireArguments().getParcelableArrayList("stop_arrivals")!!
        color = requireArguments().getString("stop_color")!!

        // The Street View row is wired only when the city enables it. Otherwise it is removed from
        // layout, and the same pattern applies to picture uploads below.
        if (cityConfig.conf.streetViewEnabled) {
            stopReportLayout.setOnClickListener { onStreetViewClick(it) }
        } else {
            stopReportLayout.visibility = View.GONE
        }

        // The report row leads to queryPendingReport, which looks at the maintenance collection,
        // through the version gate in onReportClick.
        reportLayout.setOnClickListener { onReportClick(it) }

        // The inflater is captured here because the edit path later needs it for
        // showFeedbackToast.
        editReportLayout.setOnClickListener { onEditReportClick(inflater, it) }

        shareStopLayout.setOnClickListener { onShareStopClick(it) }

        if (cityConfig.conf.stopPicturesEnabled) {
            uploadPictureLayout.setOnClickListener { onUploadPictureClick(it) }
        } else {
            uploadPictureLayout.visibility = View.GONE
        }

        return root
    }

    /**
     * The gates run in a fixed order: app version, then analytics, then connection, then completed
     * profile, then the upload-block count. The event is logged before the connection and profile
     * gates, so it also counts taps that those gates refuse.
     */
    private fun onUploadPictureClick(view: View) {
        if (!AppUtils.isAppVersionUpToDate()) {
            val updateSheet = RateAppSheet.newInstance()
            // Requires fragmentContext to be an AppCompatActivity, because the cast throws
            // ClassCastException for any other context.
            updateSheet.show((fragmentContext as AppCompatActivity).supportFragmentManager, "update_app_request")
            return
        }
        AppUtils2.logEvent(context, "click_upload_stop_pic", bundleOf(
            "user_id" to UalabeeUser.getInstance().userId,
            "os" to "android",
            "stop_id" to stop.stopId,
            "stop_lat" to stop.stopLat?.toDouble(),
            "stop_lng" to stop.stopLon?.toDouble(),
            "stop_address" to stop.stopName,
            "stop_transportation_type_id" to stop.transportType?.transportTypeId,
            "stop_transportation_type_name" to stop.transportType?.name,
            "user_display_name" to UalabeeUser.getInstance().displayName,
            "user_nickname" to UalabeeUser.getInstance().nickname,
            "user_birthday_timestamp" to UalabeeUser.getInstance().birthdayTimestamp,
            "user_gender" to UalabeeUser.getInstance().gender,
            "city_id" to cityConfig.cityId,
            "city_name" to cityConfig.cityName,
            "touchedFrom" to "context-menu"
        ).apply {
            // The user's own coordinates are added to the event only when a location is known, so
            // the bundle has no "lat"/"lng" keys otherwise.
            if (UalabeeUser.getInstance().location != null) {
                putDouble("lat", UalabeeUser.getInstance().location!!.latitude)
                putDouble("lng", UalabeeUser.getInstance().location!!.longitude)
            }
        })
        if (!AppUtils2.hasConnection(context)) {
            AppUtils2.showNoConnectionDialog(requireContext(), isFinished = false, forTab = true)
            return
        }
        if (!UalabeeUser.getInstance().isInitProfileSetup) {
            AppUtils.showCompleteProfileDialog(cityConfig.cityId, fragmentContext)
            return
        }
        // A count of 3 or more blocks uploads with a toast. At 2 the flow continues to the
        // listener.
        if (UalabeeUser.getInstance().disableStopPictureUploads >= 3) {
            Toast.makeText(context, R.string.stop_picture_censored, Toast.LENGTH_LONG).show()
            return
        }
        // The sheet is dismissed before the listener runs, so whatever the listener opens is not
        // shown under the sheet.
        dismiss()
        if (::addPictureListener.isInitialized) {
            addPictureListener.onAddPicture()
        }
    }

    /**
     * Logs the share event, builds a deep link to the stop and hands it to AppUtils2.shareStopLink
     * with openShare = true, which opens the share flow directly.
     */
    private fun onShareStopClick(view: View) {
        AppUtils2.logEvent(context, "stop_share_clicked", bundleOf(
            "stop_lat" to stop.stopLat?.toDouble(),
            "stop_lng" to stop.stopLon?.toDouble(),
            "stop_address" to stop.stopName,
            "stop_code" to stop.stopId,
            "stop_transportation_type_id" to stop.transportType?.transportTypeId,
            "stop_transportation_type_name" to stop.transportType?.name,
            "city_id" to cityConfig.cityId.toString(),
            "user_birthday_timestamp" to UalabeeUser.getInstance().birthdayTimestamp,
            "user_gender" to UalabeeUser.getInstance().gender,
            "user_id" to UalabeeUser.getInstance().userId
        ).apply {
            if (UalabeeUser.getInstance().location != null) {
                putDouble("user_lat", UalabeeUser.getInstance().location!!.latitude)
                putDouble("user_lng", UalabeeUser.getInstance().location!!.longitude)
            }
        })

        val currentUser = FirebaseAuth.getInstance().currentUser
        val userDisplayName = currentUser?.displayName
        val cityConfigName = getString(R.string.city_config_name)
        val dynamicLink =
            "https://$cityConfigName/stops/${cityConfig.cityId}/${stop.transportType?.transportTypeId}/${stop.stopId}?invitedby=${UalabeeUser.getInstance().userId}&referrerName=${Uri.encode(userDisplayName)}&logEvent=stop_share_clicked"

        AppUtils2.shareStopLink(
            shareLink = dynamicLink,
            bannerImageUrl = fragmentContext.getString(R.string.share_image_link),
            body = fragmentContext.getString(R.string.share_title, stop.stopName),
            socialTitle = fragmentContext.getString(R.string.app_name),
            socialDescription = fragmentContext.getString(
                R.string.share_description, fragmentContext.getString(R.string.share_app_name)
            ),
            shareMessage = null,
            requireContext(),
            isPreviewMode = false,
            openShare = true
        )
    }

    /**
     * Despite the row's name, this path runs queryMaintenanceReports, which looks at the
     * "feedback" collection.
     */
    private fun onEditReportClick(inflater: LayoutInflater, view: View) {
        if (!AppUtils.isAppVersionUpToDate()) {
            val updateSheet = RateAppSheet.newInstance()
            updateSheet.show((fragmentContext as AppCompatActivity).supportFragmentManager, "update_app_request")
            return
        }
        onCreateViewLayoutInflater = inflater
        queryMaintenanceReports()
    }

    /**
     * If the device is offline or the profile is not set up, it shows the matching dialog and
     * opens the stop details without dismissing the sheet. Otherwise it dismisses the sheet and
     * looks up this user's newest pending maintenance record for this stop and city.
     */
    fun queryPendingReport() {
        val hasConnection = AppUtils2.hasConnection(context)
        if (!hasConnection || !UalabeeUser.getInstance().isInitProfileSetup) {
            // The connection is checked a second time to choose the dialog, so being offline takes
            // precedence over an incomplete profile when both apply.
            if (!AppUtils2.hasConnection(fragmentContext)) {
                AppUtils2.showNoConnectionDialog(fragmentContext, isFinished = false, forTab = true)
            } else {
                AppUtils.showCompleteProfileDialog(cityConfig.cityId, fragmentContext)
            }
            StopDetailsActivity.openDetails(cityConfig, stop, color, "stop_edit_report_button", null, fragmentContext)
            return
        }
        // The sheet is dismissed before the asynchronous query, which is why the completion code
        // uses fragmentContext and the `context ?: fragmentContext` fallback.
        dismiss()
        AppUtils2.firestore().collection("global/maintenance/stops")
            .whereEqualTo("user_id", FirebaseAuth.getInstance().currentUser!!.uid)
            .whereEqualTo("city_id", cityConfig.cityId)
            .whereEqualTo("stop_id", stop.stopId)
            .whereEqualTo("status", "pending")
            .orderBy("stop_date", Query.Direction.DESCENDING)
            .limit(1)
            .get()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // An empty result means no pending edit exists, so a fresh editor opens with
                    // an empty report id.
                    if (task.result != null && task.result!!.isEmpty) {
                        openStopEditor()
                    } else {
                        // context is null once the dismissed fragment has detached, so
                        // fragmentContext is used in that case.
                        val customDialog = Dialog(context ?: fragmentContext)
                        customDialog.setContentView(R.layout.s_dialog_report_pending)
                        customDialog.setCancelable(true)
                        val window: Window = customDialog.window!!
                        window.setBackgroundDrawableResource(android.R.color.transparent)
                        val btnOk = customDialog.findViewById<Button>(R.id.btn_ok)
                        btnOk.setOnClickListener { view: View? ->
                            val intent = Intent(fragmentContext, StopEditActivity::class.java)
                            intent.putExtra("extra-stop", stop)
                            intent.putExtra("extra-config-ciudad", cityConfig)
                            // Because of the descending stop_date order and limit(1), documents[0]
                            // is the newest pending record. Its id is passed so the editor works
                            // on that record.
                            intent.putExtra("extra-id-report-stop", task.result!!.documents[0].id)
                            intent.putExtra("extra-color", color)
                            val bundleArrivals = Bundle()
                            bundleArrivals.putSerializable("stop_arrivals", stopArrivals)
                            intent.putExtra("extra-stop-arrivals", bundleArrivals)
                            val editLatLng =
                                task.result!!.documents[0].getGeoPoint("location")
                            if (editLatLng != null) {
                                val lat = editLatLng.latitude
                                val lng = editLatLng.longitude
                                intent.putExtra("extra-latlng-stop", LatLng(lat, lng))
                            }
                            val bundleEditArrivals = Bundle()
                            // The stored arrivals come back from Firestore as a list of maps. Each
                            // map is rebuilt as a StopArrival, and feedback-button entries are
                            // dropped before the list is bundled.
                            val editArrivals =
                                task.result!!.documents[0]["arrivals_after_change"] as java.util.ArrayList<HashMap<String, Any>>
                            if (editArrivals.size > 0) {
                                var arrivals = editArrivals.map { StopArrival(it) }
                                arrivals = arrivals.filter { !it.isFeedbackButton }
                                bundleEditArrivals.putSerializable("stop_edit_arrivals", java.util.ArrayList(arrivals))
                            } else {
                                bundleEditArrivals.putSerializable("stop_edit_arrivals", ArrayList<StopArrival>())
                            }
                            intent.putExtra("extra-edit-stop-arrivals", bundleEditArrivals)
                            customDialog.dismiss()
                            ContextCompat.startActivity(fragmentContext, intent, null)
                        }
                        customDialog.show()
                    }
                    // Runs in both branches, so the stop details open right after the editor
                    // starts or the pending dialog is shown.
                    StopDetailsActivity.openDetails(
                        cityConfig, stop, color, "stop_edit_report_button", null, fragmentContext
                    )
                } else {
                    Log.d(tag, "Error getting documents: ", task.exception)
                }
            }
    }

    /**
     * An empty "extra-id-report-stop" and an empty edit-arrivals list mark a new report, as
     * opposed to the resumed one built in queryPendingReport.
     */
    fun openStopEditor() {
        val intent = Intent(fragmentContext, StopEditActivity::class.java)
        intent.putExtra("extra-stop", stop)
        intent.putExtra("extra-config-ciudad", cityConfig)
        intent.putExtra("extra-id-report-stop", "")
        intent.putExtra("extra-color", color)
        val bundleArrivals = Bundle()
        bundleArrivals.putSerializable(
            "stop_arrivals", stop.arrivals?.distinctBy { it.trip.tripHeadSign } as java.util.ArrayList<StopArrival>?)
        intent.putExtra("extra-stop-arrivals", bundleArrivals)
        val bundleEditArrivals = Bundle()
        bundleEditArrivals.putSerializable("stop_edit_arrivals", ArrayList<StopArrival>())
        intent.putExtra("extra-edit-stop-arrivals", bundleEditArrivals)
        ContextCompat.startActivity(fragmentContext, intent, null)
    }

    /**
     * Reached from the report row. After the version gate it runs queryPendingReport.
     */
    private fun onReportClick(view: View?) {
        if (!AppUtils.isAppVersionUpToDate()) {
            val updateSheet = RateAppSheet.newInstance()
            updateSheet.show((fragmentContext as AppCompatActivity).supportFragmentManager, "update_app_request")
            return
        }
        queryPendingReport()
    }

    /**
     * If offline, it shows the dialog and opens the details while the sheet stays up. Otherwise it
     * dismisses the sheet and fetches the newest pending stop_review feedback by this user for
     * this stop and city.
     */
    private fun queryMaintenanceReports() {
        val hasConnection = AppUtils2.hasConnection(context)
        if (!hasConnection) {
            AppUtils2.showNoConnectionDialog(requireContext(), isFinished = false, forTab = true)
            StopDetailsActivity.openDetails(cityConfig, stop, color, "stop_report_button", null, fragmentContext)
            return
        }
        dismiss()
        AppUtils2.firestore().collection("feedback")
            .whereEqualTo("user_id", FirebaseAuth.getInstance().currentUser!!.uid)
            .whereEqualTo("current_city_id", cityConfig.cityId)
            .whereEqualTo("type", "stop_review")
            .whereEqualTo("stop_id", stop.stopId)
            .whereEqualTo("status", "pending")
            .orderBy("stop_date", Query.Direction.DESCENDING)
            .limit(1)
            .get()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    if (task.result != null && task.result!!.isEmpty) {
                        showFeedbackDialog()
                    } else {
                        // This is plain System.currentTimeMillis(). stop_date was written from the
                        // device clock in showFeedbackDialog, so both sides of the subtraction are
                        // device times.
                        val currentDate = Date(System.currentTimeMillis()).time
                        val lastReportDate = task.result!!.documents[0].getTimestamp("stop_date")
                        val elapsedMillis: Long =
                            currentDate - lastReportDate!!.toDate().time //in millisecond
                        // toMinutes truncates, so 119 minutes and 59 seconds counts as 119 and
                        // still blocks. For example, a report 90 minutes old shows the toast, and
                        // one 150 minutes old opens the dialog.
                        val minutes = TimeUnit.MILLISECONDS.toMinutes(elapsedMillis)
                        // a pending review younger than two hours blocks a new one
                        if (minutes < 120) {
                            showToast(
                                R.string.stop_on_review, Toast.LENGTH_SHORT, Gravity.CENTER,
                                0, 500
                            )
                        } else {
                            showFeedbackDialog()
                        }
                    }
                } else {
                    Log.d(tag, "Error getting documents: ", task.exception)
                }
            }
    }

    /**
     * Both buttons write the same "feedback" document shape. Send sets delete to false and awards
     * the "stop_review" points, while delete sets delete to true and awards the "stop_removal"
     * points. openDetails also runs as soon as the dialog is shown, not only after a send.
     */
    fun showFeedbackDialog() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(fragmentContext)
        val customDialog = Dialog(context ?: fragmentContext)
        customDialog.setContentView(R.layout.s_dialog_report_feedback)
        customDialog.setCancelable(true)
        val window: Window = customDialog.window!!
        window.setBackgroundDrawableResource(android.R.color.transparent)
        val edtFeedback = customDialog.findViewById<EditText>(R.id.edt_feedback)
        val btnSend = customDialog.findViewById<Button>(R.id.btn_send)
        // The button stays disabled while the write is pending so repeated taps cannot add
        // duplicate documents. It is re-enabled when the write completes or the text is rejected.
        btnSend.setOnClickListener { view ->
            btnSend.isEnabled = false
            // trim { it <= ' ' } strips spaces and control characters from both ends, so
            // whitespace-only text counts as empty and gets the error toast.
            val feedback = edtFeedback.text.toString().trim { it <= ' ' }
            if (feedback.isNotEmpty()) {
                val feedbackMap = HashMap<String, Any?>().apply {
                    put("feedback", feedback)
                    put("user_id", FirebaseAuth.getInstance().currentUser!!.uid)
                    put("os", "Android")
                    put("os_version", Build.VERSION.SDK_INT)
                    put("os_version_name", Build.VERSION.RELEASE)
                    put("app_version", BuildConfig.appVersion)
                    // "timestamp" is set by the server, while "stop_date" is the device time. The
                    // pending-review queries sort and age reports by stop_date.
                    put("timestamp", FieldValue.serverTimestamp())
                    put("type", "stop_review")
                    put("current_city_id", cityConfig.cityId)
                    put("current_city", cityConfig.cityName)
                    put("stop_id", stop.stopId)
                    // Requires both stop coordinates, because the !! throws a NullPointerException
                    // if either is null.
                    put("location", GeoPoint(stop.stopLat!!.toDouble(), stop.stopLon!!.toDouble()))
                    put("delete", false)
                    put("status", "pending")
                    put("stop_date", Timestamp(Date(System.currentTimeMillis())))
                }
                AppUtils2.firestore().collection("feedback").add(feedbackMap).addOnCompleteListener { task ->
                    btnSend.isEnabled = true
                    if (task.isSuccessful) {
                        customDialog.dismiss()
                        val actionTypeToken = TypeToken.getParameterized(
                            java.util.ArrayList::class.java, ActionType::class.java
                        ).type
                        val actionTypesJsonPref = prefs.getString("pref-action-types", "")
                        // The action types are re-read from preferences on each success instead of
                        // being cached, so later preference updates take effect.
                        actionTypes = Gson().fromJson(actionTypesJsonPref, actionTypeToken)
                        var earnPointsStopReview = 0L
                        // Destructuring takes the first and fifth components. If several entries
                        // match "stop_review" the last one wins, and if none match the award stays
                        // 0.
                        actionTypes.forEach {
                                (idActionType, _, _, _, points) ->
                            if (idActionType == "stop_review") {
                                earnPointsStopReview = points
                            }
                        }
                        var earnPointsText = "+ $earnPointsStopReview "
                        // Exactly 1 uses the singular string. For example, 1 gives "+ 1 " followed
                        // by text_point, and 0 or 5 give text_points.
                        earnPointsText +=
                            if (earnPointsStopReview == 1L) fragmentContext.getString(R.string.text_point)
                            else fragmentContext.getString(R.string.text_points)
                        showFeedbackToast(earnPointsText)
                        // The false argument separates a review from the removal request below,
                        // which passes true.
                        StopDetailsActivity.openDetails(cityConfig, stop, color, "stop_report_button_send", false, fragmentContext)
                    } else {
                        task.exception!!.printStackTrace()
                        // A failed write is recorded in Crashlytics and only a generic toast is
                        // shown. The dialog stays open with its text, so the user can retry.
                        FirebaseCrashlytics.getInstance().recordException(task.exception!!)
                        showToast(
                            R.string.contact_report_error, Toast.LENGTH_SHORT, Gravity.CENTER, 0, 500
                        )
                    }
                }
            } else {
                btnSend.isEnabled = true
                showToast(R.string.error_report_stop, Toast.LENGTH_SHORT, Gravity.CENTER, 0, 500)
            }
        }
        val btnDelete = customDialog.findViewById<Button>(R.id.btn_delete)
        // Unlike send, this button is disabled only after the text passes the empty check, so an
        // empty tap never disables it.
        btnDelete.setOnClickListener { view ->
            val feedback = edtFeedback.text.toString().trim { it <= ' ' }
            if (feedback.isNotEmpty()) {
                btnDelete.isEnabled = false
                val feedbackMap = HashMap<String, Any?>().apply {
                    put("feedback", feedback)
                    put("user_id", FirebaseAuth.getInstance().currentUser!!.uid)
                    put("os", "Android")
                    put("os_version", Build.VERSION.SDK_INT)
                    put("os_version_name", Build.VERSION.RELEASE)
                    put("app_version", BuildConfig.appVersion)
                    put("timestamp", FieldValue.serverTimestamp())
                    put("type", "stop_review")
                    put("current_city_id", cityConfig.cityId)
                    put("current_city", cityConfig.cityName)
                    put("stop_id", stop.stopId)
                    put("location", GeoPoint(stop.stopLat!!.toDouble(), stop.stopLon!!.toDouble()))
                    put("delete", true)
                    put("status", "pending")
                    put("stop_date", Timestamp(Date(System.currentTimeMillis())))
                }
                AppUtils2.firestore().collection("feedback").add(feedbackMap).addOnCompleteListener { task ->
                    btnDelete.isEnabled = true
                    if (task.isSuccessful) {
                        customDialog.dismiss()
                        val actionTypeToken = TypeToken.getParameterized(
                            java.util.ArrayList::class.java, ActionType::class.java
                        ).type
                        val actionTypesJsonPref = prefs.getString("pref-action-types", "")
                        actionTypes = Gson().fromJson(actionTypesJsonPref, actionTypeToken)
                        // Same lookup as the send path, but for the "stop_removal" action id, with
                        // 0 when no entry matches.
                        var earnPointsStopRemoval = 0L
                        actionTypes.forEach {
                                (idActionType, _, _, _, points) ->
                            if (idActionType == "stop_removal") {
                                earnPointsStopRemoval = points
                            }
                        }
                        var earnPointsText = "+ $earnPointsStopRemoval "
                        earnPointsText +=
                            if (earnPointsStopRemoval == 1L) fragmentContext.getString(R.string.text_point)
                            else fragmentContext.getString(R.string.text_points)
                        showFeedbackToast(earnPointsText)
                        StopDetailsActivity.openDetails(cityConfig, stop, color, "stop_report_button_send", true, fragmentContext)
                    } else {
                        task.exception!!.printStackTrace()
                        FirebaseCrashlytics.getInstance().recordException(task.exception!!)
                        showToast(
                            R.string.contact_report_error, Toast.LENGTH_SHORT,
                            Gravity.CENTER, 0, 500
                        )
                    }
                }
            } else {
                btnDelete.isEnabled = true
                showToast(R.string.error_report_stop, Toast.LENGTH_SHORT, Gravity.CENTER, 0, 500)
            }
        }
        customDialog.show()
        // This runs right after show(), so the stop details open beneath the feedback dialog
        // before anything is sent.
        StopDetailsActivity.openDetails(
            cityConfig, stop, color, "stop_report_button", null, fragmentContext
        )
    }

    /**
     * Logs the event, opens an ACTION_VIEW intent on a Google Maps Street View URL built from the
     * stop's latitude and longitude, then dismisses the sheet.
     */
    private fun onStreetViewClick(view: View) {
        AppUtils2.logEvent(context, "stop_street_view_button", bundleOf(
            "stop_id" to stop.stopId,
            "stop_lat" to stop.stopLat?.toDouble(),
            "stop_lng" to stop.stopLon?.toDouble(),
            "stop_address" to stop.stopName,
            "stop_transportation_type_id" to stop.transportType?.transportTypeId,
            "stop_transportation_type_name" to stop.transportType?.name,
            "user_birthday_timestamp" to UalabeeUser.getInstance().birthdayTimestamp,
            "user_gender" to UalabeeUser.getInstance().gender,
            "user_id" to UalabeeUser.getInstance().userId,
            "os" to "android",
            "city_id" to cityConfig.cityId.toString()
        ).apply {
            if (UalabeeUser.getInstance().location != null) {
                putDouble("lat", UalabeeUser.getInstance().location!!.latitude)
                putDouble("lng", UalabeeUser.getInstance().location!!.longitude)
            }
        })
        val uri =
            "http://maps.google.com/maps?q=&layer=c&cbll=${stop.stopLat},${stop.stopLon}&cbp=11,0,0,0,0"
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        dismiss()
    }

    /**
     * Uses fragmentContext so toasts can still be shown from Firestore callbacks that run after
     * the sheet is dismissed.
     */
    private fun showToast(message: Int, length: Int, gravity: Int, xOffset: Int, yOffset: Int) {
        Toast.makeText(fragmentContext, message, length).also {
            it.setGravity(gravity, xOffset, yOffset)
            it.show()
        }
    }

    /**
     * Builds a custom-view toast showing the signed-in user's photo and the points text. Requires
     * a signed-in user because of the !!, and requires onCreateViewLayoutInflater to be set.
     */
    fun showFeedbackToast(textMessage: String?) {
        // dialog may already be null or dismissed at this point. The parent is only used for
        // layout params, because attachToRoot is false.
        val layout = onCreateViewLayoutInflater.inflate(
            R.layout.s_toast_report_stop, dialog?.findViewById<ViewGroup>(R.id.stop_report_layout), false
        )
        val userPicture = layout.findViewById<ImageView>(R.id.ib_profile_photo)
        val user = FirebaseAuth.getInstance().currentUser
        userPicture.setImageURI(user!!.photoUrl)
        val tvPointsEarned = layout.findViewById<TextView>(R.id.tv_text_toast)
        tvPointsEarned.text = textMessage
        with(Toast(fragmentContext)) {
            view = layout
            duration = Toast.LENGTH_LONG
            setGravity(Gravity.CENTER, 0, 500)
            show()
        }
    }

    companion object {
        /**
         * The only place addPictureListener is set and the usual place fragmentContext is set.
         * Both live in memory, not in the arguments, so a sheet the system recreates gets
         * fragmentContext from onAttach and has no picture listener.
         */
        fun create(
            configCiudad: ConfigCiudad,
            stop: Stop,
            color: String,
            arrivals: ArrayList<StopArrival>,
            addPictureToStopClickListener: AppUtils2.PictureAddListener,
            context: Context
        ): StopReportSheet {
            val args = Bundle()
            args.putParcelable("config_ciudad", configCiudad)
            args.putParcelable("stop", stop)
            args.putString("stop_color", color)
            args.putParcelableArrayList("stop_arrivals", arrivals)
            return StopReportSheet().apply {
                arguments = args
                fragmentContext = context
                addPictureListener = addPictureToStopClickListener
            }
        }
    }
}

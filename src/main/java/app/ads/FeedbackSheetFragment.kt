/*
 * Shows a bottom sheet that asks one feedback question, optionally collects free text, and posts
 * the answer to FeedbackApi while logging an analytics event. Callers obtain an instance through
 * newInstance, which stores the callback and source screen in shared companion state, then call
 * the setters; questionData must be set before onCreateView runs, because setupQuestionView
 * dereferences it. Choosing an option whose action_id is TEXT_BOX swaps the question fragment for
 * a text-box fragment, and any other option submits at once. submitFeedback builds a request JSON
 * and an analytics Bundle, both shaped by sourceScreen, then sends the request.
 */
package app.ads

import android.os.Bundle
import android.content.DialogInterface
import android.app.Dialog
import android.graphics.Color
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast

import androidx.fragment.app.FragmentTransaction

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.CityData
import com.fenrevo.fenrevo.objects.CommonResult
import com.fenrevo.fenrevo.objects.UalabeeUser

import app.databinding.LinearImageListBinding
import app.geo.FeedbackApi
import app.util.AppUtils
import app.util.AppUtils2

import org.json.JSONArray
import org.json.JSONObject

internal class FeedbackSheetFragment : BottomSheetDialogFragment() {
    private lateinit var binding: LinearImageListBinding
    /**
     * Expected to hold a "result" object with "question" (the title) and "question_id" (sent with
     * the answer).
     */
    private var questionData: JSONObject? = null
    /**
     * Holds the chosen option JSON and is handed to the text-box fragment; the text-box callback
     * replaces it with its own result.
     */
    private var resultJson: JSONObject? = null
    private var searchJson: JSONObject? = null
    private var stopJson: JSONObject? = null
    private var tripModeStartedFrom: String? = null
    /**
     * Whether each child fragment is added decides what the back key does.
     */
    private var textBoxFragment: FeedbackFragment? = null
    private var questionFragment: QuestionFragment? = null
    private var tripResult: CommonResult? = null
    /**
     * Stays -1 unless setCityId is called; it goes into the request and replaces a "null" city_id
     * in the analytics extras.
     */
    private var cityId = -1

    fun setCityId(id: Int) {
        cityId = id
    }

    fun setTripResult(result: CommonResult?) {
        tripResult = result
    }

    fun setQuestionData(data: JSONObject?) {
        questionData = data
    }

    /**
     * Builds a fresh question fragment and adds it as the first content of frameLayout, with the
     * back arrow hidden.
     */
    private fun setupQuestionView() {
        questionFragment = createQuestionFragment()
        binding.secondImage.visibility = View.GONE
        if (questionFragment != null && !questionFragment!!.isAdded) {
            // Casts the question to CharSequence?, so a missing key gives an empty title, but a
            // missing "result" object throws.
            binding.titleText.text = ((questionData!!.opt("result") as JSONObject).opt("question") as CharSequence?)
            questionFragment?.let {
                childFragmentManager.beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                    .add(R.id.frameLayout, it)
                    .commit()
            }
        }
    }

    fun setSearchJson(searchJson: JSONObject?) {
        this.searchJson = searchJson
    }

    fun setStopJson(stopJson: JSONObject?) {
        this.stopJson = stopJson
    }

    fun setTripModeStartedFrom(tripModeStartedFrom: String) {
        this.tripModeStartedFrom = tripModeStartedFrom
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (requireView().parent as View).setBackgroundColor(Color.TRANSPARENT)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog: BottomSheetDialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        dialog.setOnShowListener { dialogInterface: DialogInterface ->
            val bottomSheetDialog: BottomSheetDialog = dialogInterface as BottomSheetDialog
            // design_bottom_sheet is the sheet container inside the Material dialog; the !!
            // assumes it exists when the dialog shows.
            val bottomSheet = bottomSheetDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)!!
            val displayMetrics = DisplayMetrics()
            // If activity is null the metrics stay zero, so the peek height becomes 0 and dragging
            // is always disabled below.
            activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
            // Peek height is 65% of the screen, e.g. 2000 px gives 1300 px.
            BottomSheetBehavior.from(bottomSheet).peekHeight = (displayMetrics.heightPixels * 0.65).toInt()
            view?.requestLayout()
            BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_EXPANDED
            // Reads the sheet height as laid out when the listener runs, then compares it with the
            // screen height.
            val viewHeight = bottomSheet.height
            // Locks dragging when the sheet leaves 300 px or less of screen, e.g. 2000 − 1750 =
            // 250 disables it, while 2000 − 1200 = 800 keeps it.
            if (displayMetrics.heightPixels - viewHeight <= 300) {
                BottomSheetBehavior.from(bottomSheet).isDraggable = false
            }
        }
        // Back leaves the text box first; from the question it closes the sheet.
        dialog.setOnKeyListener { dialogInterface: DialogInterface?, keyCode: Int, event: KeyEvent? ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event != null
                && event.action == KeyEvent.ACTION_UP && !event.isCanceled
            ) {
                // The click goes to the listener set in addTextBoxFragment, which swaps the
                // question fragment back in.
                if (textBoxFragment != null && textBoxFragment!!.isAdded) {
                    binding.secondImage.performClick()
                    return@setOnKeyListener true
                }
                if (questionFragment != null && questionFragment!!.isAdded) {
                    dialogInterface?.cancel()
                }
                // Back is consumed even when neither child is added, so it never falls through to
                // the default dismiss.
                return@setOnKeyListener true
            }
            // Other keys, and back events that are not a completed ACTION_UP, are left to the
            // dialog.
            false
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // The binding must exist before setupQuestionView, which writes to its views.
        binding = LinearImageListBinding.inflate(layoutInflater)
        val root = binding.root
        setupQuestionView()
        binding.thirdImage.setOnClickListener {
            dismiss()
        }
        root.setBackgroundColor(Color.TRANSPARENT)
        return root
    }

    /**
     * Reuses the existing question fragment rather than creating a new one, replacing the text box
     * with the reverse slide animation. If the question fragment is already added no transaction
     * runs, but the back arrow is still hidden.
     */
    private fun addQuestionFragment() {
        if (questionFragment != null && !questionFragment!!.isAdded) {
            childFragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.frameLayout, questionFragment!!)
                .commit()
        }
        binding.secondImage.visibility = View.GONE
    }

    /**
     * Each call creates a new text-box fragment, shows the back arrow and wires it to return to
     * the question.
     */
    private fun addTextBoxFragment() {
        textBoxFragment = createTextBoxFragment()
        binding.secondImage.visibility = View.VISIBLE
        binding.secondImage.setOnClickListener {
            addQuestionFragment()
        }
        if (textBoxFragment != null && !textBoxFragment!!.isAdded) {
            childFragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                .replace(R.id.frameLayout, textBoxFragment!!)
                .commit()
        }
    }

    private fun createTextBoxFragment(): FeedbackFragment {
        // The text box receives the chosen option; its result must be a JSONObject and is
        // submitted as is.
        return FeedbackFragment.create(resultJson) { result, _ ->
            resultJson = result as JSONObject
            submitFeedback(result)
        }
    }

    private fun createQuestionFragment(): QuestionFragment {
        return QuestionFragment.newInstance(questionData.toString()) { option, _ ->
            resultJson = option as JSONObject
            // JSONObject.get throws if action_id is absent; any value other than TEXT_BOX skips
            // the text step.
            if ((resultJson!!["action_id"] == "TEXT_BOX")) {
                addTextBoxFragment()
            } else {
                submitFeedback(option)
            }
        }
    }

    /**
     * Flattens tripResult into plain JSON for the request. With a null tripResult, every put
     * receives null, which drops that key in org.json, and legs is an empty array.
     */
    private fun buildItineraryJson(): JSONObject {
        val itineraryJson = JSONObject()
        val legsJson = JSONArray()

        itineraryJson.put("duration", tripResult?.duration)
        itineraryJson.put("start_time", tripResult?.startTime)
        itineraryJson.put("end_time", tripResult?.endTime)
        itineraryJson.put("walk_time", tripResult?.walkTime)
        itineraryJson.put("transit_time", tripResult?.transitTime)
        itineraryJson.put("waiting_time", tripResult?.waitingTime)
        itineraryJson.put("walk_distance", tripResult?.walkDistance)
        itineraryJson.put("transfers", tripResult?.transfers)
        itineraryJson.put("fare_cents", tripResult?.fare?.cents)
        itineraryJson.put("fare_currency", tripResult?.fare?.currency)
        itineraryJson.put("fare_fraction_digits", tripResult?.fare?.defaultFractionDigits)

        // Adds one object per leg, keeping the order of legs.
        tripResult?.legs?.forEach {
            legsJson.put(JSONObject().apply {
                put("start_time", it.startTime)
                put("end_time", it.endTime)
                put("departure_delay", it.departureDelay)
                put("arrival_delay", it.arrivalDelay)
                put("realtime_arrival", it.realtimeArrivalMs)
                put("realtime", it.isRealtimeOfOTP)
                put("distance", it.distance)
                put("mode", it.mode)
                put("from_name", it.from.name)
                put("to_stop_id", it.to.stopId)
                put("from_stop_id", it.from.stopId)
                put("from_lon", it.from.lon)
                put("from_lat", it.from.lat)
                put("from_arrival", it.from.arrival)
                put("from_departure", it.from.departure)
                put("from_vertex_type", it.from.vertexType)
                put("to_name", it.to.name)
                put("to_lon", it.to.lon)
                put("to_lat", it.to.lat)
                put("to_arrival", it.to.arrival)
                put("to_vertex_type", it.to.vertexType)
                put("duration", it.duration)
                put("points", it.points)
                put("route_id", it.routeId)
                put("route_type", it.routeType)
                put("shape_id", it.shapeId)
                put("trip_id", it.tripId)
            })
        }

        itineraryJson.put("legs", legsJson)
        return itineraryJson
    }

    /**
     * Builds two payloads: json for FeedbackApi and extras for analytics. result must hold an
     * "option" object with an integer option_id, or the cast throws.
     */
    private fun submitFeedback(result: JSONObject) {
        // Starts the analytics extras from the current city config.
        val extras: Bundle = AppUtils.bundleFromConfig(CityData.getInstance().config)
        extras.putInt("selected_option_id", (result.opt("option") as JSONObject).opt("option_id") as Int)
        extras.putString("selected_option_text", (result.opt("option") as JSONObject).opt("option")?.toString())
        extras.putString("from", sourceScreen)
        extras.putString("search_uuid", UalabeeUser.getInstance().userId + "_" + UalabeeUser.getInstance().lastSearchTimestamp)

        // Only the literal string "null" is replaced; an absent city_id reads as null, which
        // Kotlin's equals does not match, so the key stays absent.
        if (extras.getString("city_id").equals("null")) {
            extras.remove("city_id")
            extras.putString("city_id", cityId.toString())
        }
        val json = JSONObject()
        json.put("city_id", cityId)
        json.put("question_id", (questionData!!.opt("result") as JSONObject).opt("question_id"))
        json.put("option_id", (result.opt("option") as JSONObject).opt("option_id"))
        // Only the text-box path adds "feedback", so a direct option submission omits it.
        if (result.has("feedback")) {
            json.put("feedback", result.opt("feedback"))
            extras.putString("feedback", result.opt("feedback")?.toString())
        }

        // sourceScreen picks which context is attached; any other value, including null, sends
        // only the base fields.
        when (sourceScreen) {
            "SearchResultDetails" -> {
                json.put("itinerary", buildItineraryJson())
                tripResult?.let { extras.putLong("duration", it.duration) }
                tripResult?.let { extras.putLong("start_time", it.startTime) }
                tripResult?.let { extras.putLong("end_time", it.endTime) }
                tripResult?.let { extras.putLong("walk_time", it.walkTime) }
                tripResult?.let { extras.putLong("transit_time", it.transitTime) }
                tripResult?.let { extras.putLong("waiting_time", it.waitingTime) }
                tripResult?.let { extras.putDouble("walk_distance", it.walkDistance) }
                tripResult?.let { extras.putInt("transfers", it.transfers) }
                tripResult?.legs?.let { legs ->
                    if (legs.isNotEmpty()) {
                        // is_realtime comes from the first leg that is not WALK; an all-walking
                        // trip leaves it out.
                        legs.firstOrNull { it.mode != "WALK" }?.let { extras.putBoolean("is_realtime", it.isRealtime) }
                    }
                }
                extras.putString("search_uuid", UalabeeUser.getInstance().userId + "_" + UalabeeUser.getInstance().lastSearchTimestamp)
            }
            "Stop" -> {
                json.put("stop", stopJson)
                extras.putString("stop_id", stopJson?.optString("stop_id"))
                extras.putString("stop_lat", stopJson?.optString("stop_lat"))
                extras.putString("stop_lon", stopJson?.optString("stop_lon"))
                extras.putString("stop_code", stopJson?.optString("stop_id"))
                extras.putString("stop_name", stopJson?.optString("stop_name"))
                // trips_count is set only when the stop JSON has a "trips" array.
                stopJson?.optJSONArray("trips")?.let { extras.putInt("trips_count", it.length()) }
            }
            "SearchResults" -> {
                json.put("search", searchJson)
                extras.putString("search_uuid", UalabeeUser.getInstance().userId + "_" + UalabeeUser.getInstance().lastSearchTimestamp)
            }
        }

        // Success needs a completed task with a non-null result whose "result" is not an integer.
        FeedbackApi.sendFeedback(json, sourceScreen).addOnCompleteListener { completedTask ->
            if (completedTask.isSuccessful && completedTask.result != null) {
                // An integer "result" in the response marks a rejected submission.
                if (completedTask.result?.opt("result") !is Int) {
                    feedbackCallback?.onSuccess()
                    // trip_mode_started_from goes only into the analytics event, and only after a
                    // successful send.
                    tripModeStartedFrom?.let { extras.putString("trip_mode_started_from", it) }
                    AppUtils2.logEvent(context, "feedback_sent", extras)
                    AppUtils.markFeedbackSent(context)
                    return@addOnCompleteListener
                }
            }
            // Reached on a failed task, a null result or an integer "result"; the toast is shown
            // only while the fragment still has a context.
            context?.let { Toast.makeText(it, R.string.some_error, Toast.LENGTH_SHORT).show() }
        }
    }

    /**
     * These fields are shared by every instance. A later newInstance or setSourceScreen changes
     * the callback and source used by a sheet that is already open, since submitFeedback reads
     * them when it sends.
     */
    companion object {
        private var feedbackCallback: AppUtils2.Callback? = null
        private var sourceScreen: String? = null

        fun newInstance(source: String?, callback: AppUtils2.Callback?): FeedbackSheetFragment {
            feedbackCallback = callback
            setSourceScreen(source)
            return FeedbackSheetFragment()
        }

        fun setSourceScreen(source: String?) {
            sourceScreen = source
        }
    }
}

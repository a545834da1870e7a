/*
 * A survey sheet built in code: a smile rating, a comment box and a send button in a vertical
 * LinearLayout. The setters store the trip result, city and search id, which are read only when
 * sending. Their values are missing unless the setters are called after newInstance. A tap on send
 * checks that a level is picked, disables the button and calls sendSurvey. sendSurvey builds the
 * JSON, posts it through FeedbackApi and, on completion, logs and dismisses, or re-enables the
 * button.
 */
package app.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import app.geo.FeedbackApi
import app.util.AppUtils2
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.CommonResult
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.hsalf.smilerating.SmileRating
import org.json.JSONObject

/**
 * Post-trip satisfaction survey, opened from TripSurveyFragment's "rate" button: the user picks a
 * level from 1 to 5, may add a comment, and the answer is sent as feedback of the finished trip
 * (search_uuid, itinerary summary).
 */
class SatisfactionSurveyDialog : BottomSheetDialogFragment() {
    /**
     * Left null when unset: org.json's put with a null value drops the key, so city_id and
     * search_uuid may be absent, and a null result sends no itinerary.
     */
    private var result: CommonResult? = null
    private var city: ConfigCiudad? = null
    private var searchUuid: String? = null

    fun setResult(result: CommonResult) {
        this.result = result
    }

    fun setCity(city: ConfigCiudad) {
        this.city = city
    }

    fun setSearchUuid(searchUuid: String) {
        this.searchUuid = searchUuid
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // 16dp converted to pixels, used on all four sides of the layout.
        val padding = AppUtils2.dpToPx(16f, context)
        val rating = SmileRating(context)
        val comment = EditText(context)
        val send = MaterialButton(context).apply { setText(R.string.send) }
        send.setOnClickListener {
            // A rating of 0 is taken as no level picked: a toast is shown and nothing is sent.
            if (rating.rating == 0) {
                Toast.makeText(context, R.string.disabled_send_feedback_button_toast_message, Toast.LENGTH_SHORT).show()
            } else {
                // Disabled before the request so repeated taps cannot post twice; it is enabled
                // again only when the send fails.
                send.isEnabled = false
                sendSurvey(rating.rating, comment.text.toString(), send)
            }
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(rating)
            addView(comment)
            addView(send)
        }
    }

    private fun sendSurvey(level: Int, feedback: String, send: View) {
        // Taken up front because requireContext throws once the fragment is detached, which can
        // happen before the reply arrives. Toasts and logging in the listener use this context
        // instead.
        val appContext = requireContext().applicationContext
        val json = JSONObject()
        json.put("city_id", city?.cityId)
        json.put("search_uuid", searchUuid)
        json.put("rating", level)
        // A blank or whitespace-only comment is left out rather than sent empty.
        if (feedback.isNotBlank()) json.put("feedback", feedback)
        result?.let {
            json.put("itinerary", JSONObject().apply {
                put("duration", it.duration)
                put("start_time", it.startTime)
                put("end_time", it.endTime)
                put("transfers", it.transfers)
            })
        }
        // Success needs a completed task with a non-null body whose "result" field is not an Int;
        // an integer result is treated as a failure.
        FeedbackApi.sendFeedback(json, "TripSatisfaction").addOnCompleteListener { task ->
            if (task.isSuccessful && task.result != null && task.result?.opt("result") !is Int) {
                val extras = Bundle()
                extras.putInt("rating", level)
                extras.putString("search_uuid", searchUuid)
                AppUtils2.logEvent(appContext, "trip_satisfaction_survey_sent", extras)
                Toast.makeText(appContext, R.string.acquisition_survey_thanks, Toast.LENGTH_SHORT).show()
                // The sheet may already be gone when the reply comes, and dismiss is only called
                // while it is still added.
                if (isAdded) dismiss()
            } else {
                Toast.makeText(appContext, R.string.some_error, Toast.LENGTH_SHORT).show()
                // Lets the user retry after the error toast.
                send.isEnabled = true
            }
        }
    }

    companion object {
        /**
         * Takes no arguments, so setResult, setCity and setSearchUuid must be called on the new
         * instance before sending.
         */
        fun newInstance() = SatisfactionSurveyDialog()
    }
}

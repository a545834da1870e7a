package com.fenrevo.fenrevo.views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import app.ads.FeedbackSheetFragment
import app.geo.FeedbackQuestionRequest
import com.fenrevo.fenrevo.R
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import org.json.JSONObject

/**
 * A frame holding a FAB (id feedback_fab): the map screen's alternative report button (the map sets its click), and
 * the feedback row closing a stop's arrivals, whose FAB asks the server's question about the stop (feedback/getQuestion)
 * and answers it in FeedbackSheetFragment (PUT feedback/Stop).
 */
class FeedbackButtonView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    init {
        addView(ExtendedFloatingActionButton(context).apply { id = R.id.feedback_fab; setOnClickListener { askFeedback() } })
    }

    private fun askFeedback() {
        val activity = context as? FragmentActivity ?: return
        FeedbackQuestionRequest.sendFeedbackQuestionRequest(JSONObject().put("city_id", cityId).put("stop", stop))
            .addOnSuccessListener(activity) { question ->
                if (question == null || activity.isFinishing) return@addOnSuccessListener
                FeedbackSheetFragment.newInstance("Stop", null).apply {
                    setCityId(cityId)
                    setStopJson(stop)
                    setQuestionData(question as JSONObject)
                }.show(activity.supportFragmentManager, "stop_feedback")
            }
    }

    /** The city and the stop (its JSON) that the feedback is about, in a stop's arrivals list. */
    private var cityId = 0
    private var stop: JSONObject? = null

    fun setCityId(cityId: Int) {
        this.cityId = cityId
    }

    fun setStop(stop: JSONObject?) {
        this.stop = stop
    }
}

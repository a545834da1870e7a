package com.fenrevo.fenrevo.views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.fenrevo.fenrevo.R
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import org.json.JSONObject

/** The map screen's alternative report button: a frame holding the report FAB (id feedback_fab). */
class FeedbackButtonView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    init {
        addView(ExtendedFloatingActionButton(context).apply { id = R.id.feedback_fab })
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

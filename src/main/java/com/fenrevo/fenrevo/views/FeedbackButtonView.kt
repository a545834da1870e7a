package com.fenrevo.fenrevo.views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.fenrevo.fenrevo.R
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton

/** The map screen's alternative report button: a frame holding the report FAB (id feedback_fab). */
class FeedbackButtonView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    init {
        addView(ExtendedFloatingActionButton(context).apply { id = R.id.feedback_fab })
    }
}

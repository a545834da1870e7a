package com.fenrevo.fenrevo.views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** The toolbars' slot for the trip-mode-on-background badge; the layouts only place it. */
class TripModeOnBackgroundView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs)

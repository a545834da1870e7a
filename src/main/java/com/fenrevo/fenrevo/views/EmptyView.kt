package com.fenrevo.fenrevo.views

import android.content.Context
import android.util.AttributeSet
import com.airbnb.lottie.LottieAnimationView

/** A list's empty state: an animation that plays while the list has nothing to show. */
class EmptyView(context: Context, attrs: AttributeSet?) : LottieAnimationView(context, attrs) {
    fun startLoading() = playAnimation()

    fun stopLoading() = cancelAnimation()
}

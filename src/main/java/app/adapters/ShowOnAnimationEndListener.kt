/*
 * Makes a view visible when its animation ends, letting a caller hide it first and reveal it only
 * after the animation.
 */
package app.adapters

import android.view.View
import android.view.animation.Animation

class ShowOnAnimationEndListener(private val view: View) : Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation?) {

    }

    override fun onAnimationEnd(animation: Animation?) {
        view.visibility = View.VISIBLE
    }

    override fun onAnimationRepeat(animation: Animation?) {

    }
}

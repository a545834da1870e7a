/*
 * Implements SparkEventListener with empty bodies, for a SparkButton whose like events and
 * animation callbacks need no reaction.
 */
package com.fenrevo.fenrevo.activities

import com.varunest.sparkbutton.SparkEventListener
import android.widget.ImageView

class NoOpButtonListener : SparkEventListener {
    override fun onEvent(button: ImageView, liked: Boolean) {

    }

    override fun onEventAnimationEnd(button: ImageView, flag: Boolean) {

    }

    override fun onEventAnimationStart(button: ImageView, flag: Boolean) {

    }
}

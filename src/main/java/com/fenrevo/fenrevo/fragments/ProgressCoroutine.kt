/*
 * Shows the StopDetailsFragment progress indicator while reloadStop runs, then hides it again
 * afterwards.
 */
package com.fenrevo.fenrevo.fragments

import android.view.View

class ProgressCoroutine(private val fragment: StopDetailsFragment) {

    suspend fun run() {
        fragment.binding.progress.visibility = View.VISIBLE
        fragment.reloadStop()
        fragment.binding.progress.visibility = View.GONE
    }

}

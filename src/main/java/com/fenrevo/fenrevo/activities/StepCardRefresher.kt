/*
 * Makes the trip step list redraw only the row of the active leg, by notifying the adapter that
 * the item at activeLegCount changed; the recycler's adapter must be a StepAdapter.
 */
package com.fenrevo.fenrevo.activities

import app.adapters.StepAdapter

class StepCardRefresher(private val activity: SearchResultDetailsActivity) : Runnable {
    override fun run() {
        val adapter = activity.binding.tripStepRecycler.adapter as StepAdapter
        adapter.notifyItemChanged(activity.activeLegCount)
    }
}

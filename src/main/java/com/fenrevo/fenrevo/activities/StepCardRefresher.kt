package com.fenrevo.fenrevo.activities

import com.fenrevo.fenrevo.adapters.TripStepCardAdapter

class StepCardRefresher(private val activity: SearchResultDetailsActivity) : Runnable {
    override fun run() {
        // The cast throws if the recycler's adapter is of another type.
        val adapter = activity.binding.tripStepRecycler.adapter as TripStepCardAdapter
        adapter.notifyItemChanged(activity.activeLegCount)
    }
}

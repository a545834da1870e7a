/*
 * Drives periodic refreshes of RouteDetailsFragment: each CountDownTimer tick starts a fetch, and
 * because onFinish does nothing, refreshing stops when millisInFuture runs out.
 */
package com.fenrevo.fenrevo.fragments

import android.os.CountDownTimer

class RefreshCountDownTimer(millisInFuture: Long, private val fragment: RouteDetailsFragment, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {
        val ciudad = fragment.ciudad
        val config = ciudad?.conf
        val realtimeEnabled = ciudad != null && config != null && config.realtimeHubEnabled == true
        // The realtime hub takes priority; per-city arrival fetches run only when the hub is off
        // and realtimeArrivalsEnabled is true.
        if (realtimeEnabled) {
            fragment.startVehiclePositionsFetch()
        } else {
            val arrivalsEnabled = fragment.ciudad?.conf?.realtimeArrivalsEnabled == true
            if (arrivalsEnabled) {
                // Only city ids 21, 22 and 30 have a fetch, each only for routes of transport type
                // 1; any other id does nothing on this tick.
                when(fragment.ciudad?.cityId) {
                    21 -> {
                        if (isTransportTypeOne())
                            fragment.startBuenosAiresFetch()
                    }
                    22 -> {
                        if (isTransportTypeOne())
                            fragment.startScltransFetch()
                    }
                    30 -> {
                        if (isTransportTypeOne())
                            fragment.startMontevideoFetch()
                    }
                }
            }
        }
    }

    /**
     * Returns false when the route or its transport type is null.
     */
    private fun isTransportTypeOne(): Boolean {
        val route = fragment.route
        return route?.transportType?.transportTypeId == 1
    }

    override fun onFinish() = Unit
}

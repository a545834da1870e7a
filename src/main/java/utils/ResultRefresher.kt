package utils

import app.util.RealtimeRepository
import com.fenrevo.fenrevo.objects.CommonResult
import com.fenrevo.fenrevo.objects.ConfigCiudad

/** Refreshes an itinerary's realtime arrivals. */
object ResultRefresher {

    /** Each vehicle leg of [result] gets the arrival of its line at its boarding stop, where one is known. */
    @JvmStatic
    suspend fun refresh(config: ConfigCiudad?, result: CommonResult) {
        if (config == null) return
        result.updatingArrivalTime = true
        for (leg in result.secondaryLegs.filter { it.mode != "WALK" }) {
            val arrivals = RealtimeRepository.fetchArrivals(config, leg.from.stopId, leg.transportTypeId, null)
            val arrival = RealtimeRepository.buildArrivalBundle(config, leg, arrivals) ?: continue
            leg.isRealtime = arrival.getBoolean("isRealtime")
            if (leg.isRealtime) leg.realtimeArrival = arrival.getString("arrivalTime")
        }
        RealtimeRepository.updateResult(result)
    }
}

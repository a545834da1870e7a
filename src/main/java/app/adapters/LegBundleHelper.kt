/*
 * Restores a leg's realtime arrival data from a saved Bundle, then refreshes the secondary legs of
 * the result and updates the realtime repository. restoreLegState only delegates to restoreLeg,
 * and nothing happens when the bundle is null.
 */
package app.adapters

import android.os.Bundle
import app.util.AppUtils2
import app.util.RealtimeRepository
import com.fenrevo.fenrevo.objects.CommonResult
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.GpsArrival
import com.fenrevo.fenrevo.objects.Leg

object LegBundleHelper {
    @JvmStatic
    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    fun restoreLegState(instanceState: Bundle?, apiResult: CommonResult, leg: Leg, ciudad: ConfigCiudad) {
        restoreLeg(instanceState, apiResult, leg, ciudad)
    }

    /**
     * Copies a leg's saved realtime info from [instanceState] back into [leg],
     * then rebuilds the secondary legs of [apiResult].
     *
     * @param instanceState saved state bundle; nothing is restored when null.
     */
    @JvmStatic
    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    fun restoreLeg(instanceState: Bundle?, apiResult: CommonResult, leg: Leg, ciudad: ConfigCiudad) {
        if (instanceState != null) {
            // An absent isRealtime key reads as false, and the arrival text is then left
            // untouched.
            leg.isRealtime = instanceState.getBoolean("isRealtime")
            if (leg.isRealtime) {
                // cityId is read through reflection on the declared field; if the field is
                // missing, NoSuchFieldException reaches the caller.
                val cityIdField = ConfigCiudad::class.java.getDeclaredField("cityId")
                cityIdField.isAccessible = true
                if (cityIdField.getInt(ciudad) == 22 && ciudad.conf.realtimeHubEnabled == false) {
                    // city 22 without the realtime hub keeps the saved text and distance
                    leg.realtimeText = instanceState.getString("arrivalTime")
                    // getInt returns 0 when transportDistance was never saved.
                    leg.transportDistance = instanceState.getInt("transportDistance")
                } else {
                    leg.realtimeArrival = instanceState.getString("arrivalTime")
                }
            }
            // Without a saved gpsArrivals entry, the leg's arrivals are replaced by an empty list.
            // timestampGps below, by contrast, is only overwritten when it is present.
            val savedArrivals = if (instanceState.containsKey("gpsArrivals")) {
                instanceState.getParcelableArrayList<GpsArrival>("gpsArrivals") as ArrayList<GpsArrival>
            } else {
                arrayListOf<GpsArrival>()
            }
            leg.gpsArrivals = savedArrivals
            if (instanceState.containsKey("timestampGps")) {
                leg.timestampGps = instanceState.getLong("timestampGps")
            }
            // Runs after the leg fields are set; the updated result is then pushed to the
            // repository.
            apiResult.secondaryLegs = AppUtils2.getSecondaryLegs(apiResult)
            RealtimeRepository.updateResult(apiResult)
        }
    }
}

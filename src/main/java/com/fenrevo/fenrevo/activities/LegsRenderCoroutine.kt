/*
 * Starts drawing every transit leg of a search result on the details screen. When the first
 * non-walking leg has no details yet, it awaits the trip details from the activity's dataStore and
 * attaches each one to the leg with the same shapeId. For each such leg it may launch a realtime
 * GPS arrival fetch, picks its colors and starts its trip. It then fills the summary line from
 * busMarkers, awaits the deferreds collected in ref and applies the result. When the details are
 * already attached, it starts each transit leg's trip from those details directly.
 */
package com.fenrevo.fenrevo.activities

import android.graphics.Color
import android.view.View
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.CommonResult
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import app.util.AppUtils2
import app.util.ColorPalette
import app.util.RealtimeRepository

suspend fun CoroutineScope.LegsRenderCoroutine(
    result: CommonResult,
    activity: SearchResultDetailsActivity,
    shadeTransfers: Boolean,
    shadeEnabled: Boolean,
    ref: Ref.ObjectRef<ArrayList<Deferred<*>>?>
) {
    // If no leg is non-walking, firstOrNull gives null and the await path runs.
    if (result.secondaryLegs.firstOrNull { it.mode != "WALK" }
            ?.details == null) {
        // Trip details are not attached to the legs yet: wait for them and match each one to its leg by shape
        val tripDetails = activity.dataStore?.await()
            ?: return

        // The index i is used for both tripDetails and searchMarkers, so searchMarkers needs at
        // least as many entries as there are trip details.
        for (i in 0..<tripDetails.size) {
            val route = tripDetails[i].route
            activity.adList.add(route)
            // single throws when no leg, or more than one leg, has this shapeId.
            val leg = activity.result.secondaryLegs.single { it.shapeId == tripDetails[i].shapeId }
            leg.details = tripDetails[i]

            // Runs only with the realtime hub on and a route and direction known; launch keeps the
            // loop from waiting, and buildLegResult rebuilds the leg once arrivals are set.
            if (activity.cityConfig?.conf?.realtimeHubEnabled == true
                && leg.routeId != null
                && leg.details != null
                && leg.details!!.direction_id != null
            ) {
                launch {
                    val arrivals = RealtimeRepository.fetchGpsArrivals(
                        activity.cityConfig!!.cityId,
                        leg.routeId!!,
                        leg.details?.direction_id!!
                    )
                    leg.gpsArrivals = arrivals
                    activity.buildLegResult(leg)
                }
            }

            var routeMarker = activity.searchMarkers[i].color

            route.transportType = activity.searchMarkers[i]

            // The last leg of a trip with transfers gets its own color when it shares the first leg's transport type
            if (result.transfers > 0
                && i == tripDetails.size - 1
                && activity.searchMarkers[0] == activity.searchMarkers[i]
            ) {
                // This color is the color int turned into a string, not a hex code.
                routeMarker = activity.resources.getColor(R.color.black_gray).toString()
            }

            // The first leg keeps its own route color; later legs get a contrasting one only when
            // both flags are true. routeColor must be hex that Color.parseColor accepts, or it
            // throws.
            val startColor = if (i > 0 && shadeTransfers && shadeEnabled) {
                ColorPalette.findContrastingColor(Color.parseColor("#" + leg.routeColor))
            } else {
                Color.parseColor("#" + leg.routeColor)
            }

            activity.startLegTrip(this, tripDetails[i], leg, startColor, routeMarker, ref.element, i)
        }

        // Hidden first so the summary shows only when at least one bus marker exists.
        activity.binding.summaryView.visibility = View.GONE
        if (activity.busMarkers.size > 0) {
            val summary = activity.getString(
                R.string.search_summary,
                activity.busMarkers[0]
            )
            val stringBuilder = StringBuilder(summary)

            // Markers [A, A] give the plain summary for A; [A, B] add " y B".
            if (activity.busMarkers.size > 1 && activity.busMarkers[0] != activity.busMarkers[1]) {
                stringBuilder.append(" y ").append(activity.busMarkers[1] as String)
            }

            activity.binding.summaryView.visibility = View.VISIBLE
            activity.binding.summaryView.text = stringBuilder
            activity.binding.summaryView.setOnClickListener {
                AppUtils2.showRouteInfo(activity, activity.busMarkers, activity.cityConfig!!.transportTypes)
            }
        }

        // startLegTrip got this same list, so the result is applied only after all its deferreds
        // finish; a null list skips the wait, and awaitAll rethrows a failure.
        val deferreds = ref.element
        if (deferreds != null) {
            deferreds.awaitAll()
        }

        activity.binding.progressDialog.show()
        activity.applyResult(activity.result)
        return
    }

    // Here idx counts only transit legs, so searchMarkers is indexed by transit order, not by
    // position among all legs.
    val nonWalkLegs = result.secondaryLegs.filter({ it.mode != "WALK" })

    nonWalkLegs.forEachIndexed { idx, leg ->
        val startColor = if (idx > 0 && shadeTransfers && shadeEnabled) {
            ColorPalette.findContrastingColor(Color.parseColor("#" + leg.routeColor))
        } else {
            Color.parseColor("#" + leg.routeColor)
        }

        val details = leg.details
        // A leg without details is skipped, but idx still advances for the next leg.
        if (details != null) {
            activity.startLegTrip(this, details, leg, startColor, activity.searchMarkers[idx].color, ref.element, idx)
        }
    }
}

/*
 * Loads realtime vehicle data for the route shown in RouteDetailsFragment and passes it, together
 * with the given tripsArray, to updateVehicleMarkers. Nothing happens unless the city's config has
 * realtimeHubEnabled set. Without a nearest stop, markers are updated with no realtimes. Otherwise
 * the stop's trips are fetched from RealtimeRepository and narrowed to the current route and trip
 * direction.
 */
package com.fenrevo.fenrevo.fragments

import app.util.RealtimeRepository
import org.json.JSONArray
import org.json.JSONObject

class RealtimeLoaderCoroutine(private val fragment: RouteDetailsFragment, private val tripsArray: JSONArray) {

    suspend fun run() {
        val ciudad = fragment.ciudad
        val config = ciudad?.conf
        val realtimeEnabled = ciudad != null && config != null && config.realtimeHubEnabled == true
        if (!realtimeEnabled) return

        if (fragment.nearestStop == null) {
            fragment.updateVehicleMarkers(null, tripsArray)
        } else {
            // The response is null when the city or the nearest stop's id is missing, and
            // findTripBundle then receives that null.
            val response = fragment.ciudad?.run {
                fragment.nearestStop?.stopId?.let {
                    RealtimeRepository.fetchStopTrips(cityId, it)
                }
            }
            val requestedRouteId = fragment.route?.routeId
            val requestedTrip = fragment.trip
            val routeTrip = if (requestedRouteId != null && requestedTrip != null) {
                RealtimeRepository.findTripBundle(response, requestedRouteId, requestedTrip.directionId)
            } else {
                null
            }
            if (routeTrip != null) {
                // The bundle holds a JSON array as text under "response"; an empty array leads to
                // an update with no realtimes.
                val responseText = routeTrip.getString("response")
                val data = JSONArray(responseText)
                if (data.length() != 0) {
                    var selectedItem = JSONObject()
                    // Keeps the last item whose routeId matches and whose directionId equals the
                    // trip's directionId as text, such as "0". With no match, selectedItem stays
                    // empty and realtimes is null.
                    for (i in 0 until data.length()) {
                        val item =  data.getJSONObject(i)
                        if (item["routeId"] == fragment.route?.routeId && item["directionId"] == fragment.trip?.directionId.toString()) {
                            selectedItem = item
                        }
                    }
                    val realtimesArray = if (selectedItem.length() != 0) selectedItem["realtimes"] as JSONArray else null
                    fragment.updateVehicleMarkers(realtimesArray, tripsArray)
                } else {
                    fragment.updateVehicleMarkers(null, tripsArray)
                }
            } else {
                fragment.updateVehicleMarkers(null, tripsArray)
            }

        }
    }
}

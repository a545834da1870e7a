package com.fenrevo.fenrevo.objects

import kotlinx.serialization.Serializable

/** The route and stops of one shape (`trips/getDetails`); reducedRouteStops are the stops of a leg. */
@Serializable
class TripDetail(
    var shapeId: String? = null,
    var direction_id: Int? = null,
    var route: Route = Route(),
    var stops: ArrayList<Stop> = ArrayList(),
    // Kotlin callers read it both as a property and as getReducedRouteStops().
    @get:JvmName("reducedRouteStopsValue")
    var reducedRouteStops: ArrayList<Stop>? = null
) : java.io.Serializable {
    fun getReducedRouteStops(): ArrayList<Stop>? = reducedRouteStops
}

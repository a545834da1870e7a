package com.fenrevo.fenrevo.objects

import kotlinx.serialization.Serializable

/**
 * One leg of a trip plan (trip-planner JSON names). Callers destructure it by position
 * (component1, 10, 11, 20, 21, 28, 31, 33): keep the order of the first 33 properties.
 */
@Serializable
data class Leg(
    var realtimeArrivalMs: Long = -1,
    var startTime: Long = 0,
    var endTime: Long = 0,
    var mode: String = "",
    var distance: Double = 0.0,
    var duration: Long = 0,
    var transportTypeId: Int = 0,
    var routeType: Int? = null,
    var routeName: String? = null,
    var route: String? = null,
    var routeId: String? = null,
    var routeColor: String? = null,
    var headsign: String? = null,
    var shapeId: String? = null,
    var tripId: String? = null,
    var points: String? = null,
    var realStartTime: Long? = null,
    var arrivalDelay: Long = 0,
    var departureDelay: Long = 0,
    var from: LegPoint = LegPoint(),
    var to: LegPoint = LegPoint(),
    var isRealtimeOfOTP: Boolean = false,
    var timestampGps: Long = 0,
    var gpsArrivals: ArrayList<GpsArrival> = ArrayList(),
    var crowdedAverage: Double = 0.0,
    var affected: Boolean? = null,
    var status: String? = null,
    var realtimeArrival: String? = null,
    var realtimeArrivalv1: Long = -1,
    var transportDistance: Int? = null,
    var realtimeText: String? = null,
    var details: TripDetail? = null,
    var isRealtime: Boolean = false,
    var reportsAffected: List<ReportAffected> = ArrayList()
) : GsonParcelable(), java.io.Serializable {
    companion object {
        @JvmField val CREATOR = GsonCreator(Leg::class.java)
    }
}

/** A start or end point of a leg. */
@Serializable
class LegPoint(
    var name: String? = null,
    var lat: Double = 0.0,
    var lon: Double = 0.0,
    var stopId: String? = null,
    var affected: Boolean = false,
    var arrival: Long? = null,
    var departure: Long? = null,
    var vertexType: String? = null
) : java.io.Serializable

/** A vehicle position reported for a leg's route (kept with the leg, no fields read). */
@Serializable
class GpsArrival(
    var lat: Double = 0.0,
    var lng: Double = 0.0,
    var timestamp: Long = 0
) : GsonParcelable(), java.io.Serializable {
    companion object {
        @JvmField val CREATOR = GsonCreator(GpsArrival::class.java)
    }
}

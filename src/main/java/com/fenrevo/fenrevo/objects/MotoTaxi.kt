package com.fenrevo.fenrevo.objects

/** A moto taxi near the pickup point; [locationToPickupPointDurationMs] is its time to get there. */
class MotoTaxi(
    var location_lat: Double,
    var location_lng: Double,
    var locationToPickupPointDurationMs: Long,
    var navigation_bearing: Float,
    var speed: Float,
    var altitude: Float
) {
    /** Taxis are ordered by how long they take to reach the start point. */
    val distanceToStartPointMs: Long? get() = locationToPickupPointDurationMs
}

/*
 * Models one trip of a route: ids, headsign, the shape polyline text and an optional nested Route.
 * Every property has a default, so kotlinx.serialization accepts a missing key and Gson can use
 * the generated no-argument constructor; a missing direction_id reads as 0.
 */
package com.fenrevo.fenrevo.objects

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One trip pattern of a route: direction, headsign and the encoded shape polyline. */
@Serializable
class Trip(
    @SerialName("trip_id") @SerializedName(value = "tripId", alternate = ["trip_id"]) var tripId: String? = null,
    @SerialName("route_id") @SerializedName(value = "routeId", alternate = ["route_id"]) var routeId: String? = null,
    @SerialName("shape_id") @SerializedName(value = "shapeId", alternate = ["shape_id"]) var shapeId: String? = null,
    @SerialName("trip_headsign") @SerializedName(value = "tripHeadSign", alternate = ["trip_headsign"]) var tripHeadSign: String? = null,
    @SerialName("direction_id") @SerializedName(value = "directionId", alternate = ["direction_id"]) var directionId: Int = 0,
    var shape: String? = null,
    var route: Route? = null,
    @SerialName("crowded_average") @SerializedName(value = "crowdedAverage", alternate = ["crowded_average"]) var crowdedAverage: Double? = null,
    @SerialName("reports_affected") @SerializedName(value = "reportsAffected", alternate = ["reports_affected"])
    var reportsAffected: List<ReportAffected>? = null
) : GsonParcelable(), java.io.Serializable {
    companion object {
        @JvmField val CREATOR = GsonCreator(Trip::class.java)
    }
}

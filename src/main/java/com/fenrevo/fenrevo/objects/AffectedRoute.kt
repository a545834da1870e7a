/*
 * Describes one route, in one direction, that a report or an alert names, in a form two JSON
 * libraries can read. kotlinx.serialization reads and writes the snake_case names from
 * @SerialName. Gson writes the camelCase names and also reads the snake_case alternates;
 * routeColor also accepts a plain "color" key. Each library ignores the other's annotation, and
 * every field is nullable with a null default, so a missing key leaves null. Being both a
 * GsonParcelable and java.io.Serializable, it can go into a Parcel or a Bundle.
 */
package com.fenrevo.fenrevo.objects

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A route (one direction of it) named by a report or an alert. */
@Serializable
data class AffectedRoute(
    @SerialName("route_id") @SerializedName(value = "routeId", alternate = ["route_id"]) var routeId: String? = null,
    @SerialName("route_short_name") @SerializedName(value = "routeShortName", alternate = ["route_short_name"]) var routeShortName: String? = null,
    @SerialName("route_long_name") @SerializedName(value = "routeLongName", alternate = ["route_long_name"]) var routeLongName: String? = null,
    @SerialName("route_color") @SerializedName(value = "routeColor", alternate = ["route_color", "color"]) var routeColor: String? = null,
    @SerialName("trip_headsign") @SerializedName(value = "tripHeadSign", alternate = ["trip_headsign"]) var tripHeadSign: String? = null,
    @SerialName("direction_id") @SerializedName(value = "directionId", alternate = ["direction_id"]) var directionId: String? = null,
    @SerialName("shape_id") @SerializedName(value = "shapeId", alternate = ["shape_id"]) var shapeId: String? = null
) : GsonParcelable(), java.io.Serializable {
    companion object {
        @JvmField val CREATOR = GsonCreator(AffectedRoute::class.java)
    }
}

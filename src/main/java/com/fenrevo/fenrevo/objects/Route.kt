/*
 * Describes a GTFS route of a city, read by Gson with camelCase or snake_case keys or by
 * kotlinx.serialization with snake_case keys, which skips alert as Transient. compareTo sets the
 * order of route lists. The companion writes favourite marks into the fav_routes table of
 * ModelsSQLite on its one-thread executor. A favourite row stores only the route id under the city
 * as its group, with null JSON.
 */
package com.fenrevo.fenrevo.objects

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A GTFS route of a city. Sorting puts favourites first, then groups by transport type, then
 * follows route_sort_order.
 */
@Serializable
class Route(
    var id: Int = 0,
    @SerialName("city_id") @SerializedName(value = "cityId", alternate = ["city_id"]) var cityId: String? = null,
    @SerialName("route_id") @SerializedName(value = "routeId", alternate = ["route_id"]) var routeId: String? = null,
    @SerialName("agency_id") @SerializedName(value = "agencyId", alternate = ["agency_id"]) var agencyId: String? = null,
    @SerialName("route_short_name") @SerializedName(value = "routeShortName", alternate = ["route_short_name"]) var routeShortName: String? = null,
    @SerialName("route_long_name") @SerializedName(value = "routeLongName", alternate = ["route_long_name"]) var routeLongName: String? = null,
    @SerialName("route_desc") @SerializedName(value = "routeDesc", alternate = ["route_desc"]) var routeDesc: String? = null,
    @SerialName("route_type") @SerializedName(value = "routeType", alternate = ["route_type"]) var routeType: Int = 0,
    @SerialName("route_color") @SerializedName(value = "routeColor", alternate = ["route_color"]) var routeColor: String? = null,
    var favorite: Boolean = false,
    @SerialName("route_sort_order") @SerializedName(value = "routeSortOrder", alternate = ["route_sort_order"]) var routeSortOrder: String? = null,
    @SerialName("continuous_pickup") @SerializedName(value = "continuousPickup", alternate = ["continuous_pickup"]) var continuousPickup: String? = null,
    @SerialName("continuous_drop_off") @SerializedName(value = "continuousDropOff", alternate = ["continuous_drop_off"]) var continuousDropOff: String? = null,
    @Transient var alert: Alert? = null,
    @SerialName("transport_type") @SerializedName(value = "transportType", alternate = ["transport_type"]) var transportType: TransportType? = null,
    var selected: Boolean = false,
    @SerialName("agency_name") @SerializedName(value = "agencyName", alternate = ["agency_name"]) var agencyName: String? = null,
    var affected: Boolean = false,
    @SerialName("affected_route") @SerializedName(value = "affectedRoute", alternate = ["affected_route"]) var affectedRoute: AffectedRoute? = null,
    @SerialName("user_report_id") @SerializedName(value = "userReportId", alternate = ["user_report_id"]) var userReportId: String? = null
) : GsonParcelable(), Comparable<Route>, java.io.Serializable {

    /** The name shown for the route: its short name, or the long name when there is none. */
    val routeName: String?
        get() = if (routeShortName.isNullOrEmpty()) routeLongName else routeShortName

    // A favourite ranks above any non-favourite, whatever its type. For two non-favourites of the
    // same type, sort orders "2" and "10" compare as numbers, so 2 comes before 10, which text
    // order would reverse.
    override fun compareTo(other: Route): Int {
        if (favorite != other.favorite) return if (favorite) -1 else 1
        // A missing transport type counts as type id 0.
        val byType = (transportType?.transportTypeId ?: 0).compareTo(other.transportType?.transportTypeId ?: 0)
        if (byType != 0) return byType
        val a = routeSortOrder?.toDoubleOrNull()
        val b = other.routeSortOrder?.toDoubleOrNull()
        // The numeric order decides only when both values parse and differ; equal numbers fall
        // through to the name.
        if (a != null && b != null && a != b) return a.compareTo(b)
        // When exactly one order parses, that route goes first. A blank or non-numeric order
        // counts as missing.
        if ((a == null) != (b == null)) return if (a != null) -1 else 1
        // When all else ties, the shown names are compared as text, with a missing name treated as
        // an empty string.
        return (routeName ?: "").compareTo(other.routeName ?: "")
    }

    companion object {
        @JvmField val CREATOR = GsonCreator(Route::class.java)

        /** Marks (or unmarks) a route of a city as favourite in the local cache. */
        @JvmStatic
        fun updateFavRouteSQLite(context: Context, cityId: String?, routeId: String?, favorite: Boolean): Task<Boolean> =
            Tasks.call(ModelsSQLite.executor) {
                val db = ModelsSQLite.get(context)
                // Without a route id nothing is written and the task yields false.
                if (routeId == null) return@call false
                // Marking a favourite inserts or replaces the row for routeId in the city's group.
                // Unmarking deletes that exact key and group. A null city becomes the empty group
                // in both branches, so both address the same row.
                if (favorite) db.insertJson("fav_routes", routeId, null, cityId ?: "") else db.delete("fav_routes", routeId, cityId ?: "")
                true
            }
    }
}

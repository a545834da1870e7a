package com.fenrevo.fenrevo.objects

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.Json
import org.json.JSONArray

/**
 * A planned daily trip of the user (`routines/getByUser`): from/to points, time ("H:mm"), days
 * and the chosen itineraries. toString() is the JSON sent to `routines/`. A new routine arrives at 8:00, the
 * picker's default (the setup screen splits the time on ":").
 */
@Serializable
data class Routine(
    var id: Int = 0,
    @SerialName("city_id") var cityId: Int = 0,
    var time: String = "8:00",
    @SerialName("arrive_by") var arriveBy: Boolean = false,
    @SerialName("start_trip_mode") var startTripMode: Boolean = false,
    @SerialName("from_name") var fromName: String? = null,
    @SerialName("to_name") var toName: String? = null,
    @SerialName("from_address") var fromAddress: String? = null,
    @SerialName("to_address") var toAddress: String? = null,
    @SerialName("from_type") var fromType: String? = null,
    @SerialName("to_type") var toType: String? = null,
    @SerialName("from_is_saved_place") var fromIsSavedPlace: Boolean = false,
    @SerialName("to_is_saved_place") var toIsSavedPlace: Boolean = false,
    @SerialName("lat_from_point") var latFromPoint: Double = 0.0,
    @SerialName("lng_from_point") var lngFromPoint: Double = 0.0,
    @SerialName("lat_to_point") var latToPoint: Double = 0.0,
    @SerialName("lng_to_point") var lngToPoint: Double = 0.0,
    @SerialName("routine_calendar") var routineCalendar: RoutineCalendar = RoutineCalendar(),
    @SerialName("routine_itineraries") var routineItineraries: ArrayList<ArrayList<ItinerarySteps>> = ArrayList(),
    /** The planner results chosen for this routine, kept in the prefs (not sent). */
    @Transient var searchResultsSelected: JSONArray = JSONArray()
) {
    override fun toString(): String = Json { encodeDefaults = true }.encodeToString(serializer(), this)
}

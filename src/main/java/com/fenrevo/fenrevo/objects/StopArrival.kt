/*
 * Models one upcoming arrival of a trip at a stop, readable from two JSON dialects:
 * kotlinx.serialization uses the snake_case SerialName keys, while Gson takes the camelCase name
 * or the snake_case alternate. GsonParcelable and CREATOR carry it between Android components, and
 * the map constructor rebuilds one from stored key-value data by passing it through Gson.
 */
package com.fenrevo.fenrevo.objects

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One coming departure of a trip at a stop (`stops/getArrivals`). */
@Serializable
class StopArrival(
    var trip: Trip = Trip(),
    @SerialName("arrival_time") @SerializedName(value = "arrivalTime", alternate = ["arrival_time"]) var arrivalTime: String? = null,
    @SerialName("real_time_text") @SerializedName(value = "realTimeText", alternate = ["real_time_text"]) var realTimeText: String? = null,
    @SerialName("is_realtime") @SerializedName(value = "isRealtime", alternate = ["is_realtime"]) var isRealtime: Boolean = false,
    var isAnimated: Boolean = false,
    @SerialName("is_feedback_button") @SerializedName(value = "isFeedbackButton", alternate = ["is_feedback_button"]) var isFeedbackButton: Boolean = false,
    @SerialName("next_realtime_arrivals") @SerializedName(value = "nextRealtimeArrivals", alternate = ["next_realtime_arrivals"])
    var nextRealtimeArrivals: List<Long> = ArrayList(),
    @SerialName("next_scheduled_arrivals") @SerializedName(value = "nextScheduledArrivals", alternate = ["next_scheduled_arrivals"])
    var nextScheduledArrivals: List<Long> = ArrayList(),
    @SerialName("bus_distance") @SerializedName(value = "busDistance", alternate = ["bus_distance"]) var busDistance: Double = 0.0,
    @SerialName("reports_affected") @SerializedName(value = "reportsAffected", alternate = ["reports_affected"])
    var reportsAffected: List<ReportAffected>? = null
) : GsonParcelable(), java.io.Serializable {

    /** From an arrival saved in Firestore as a map of the same fields. */
    constructor(map: HashMap<String, Any>) : this() {
        // Converting the map to a JSON tree and back lets Gson apply the same names and
        // alternates, so a map keyed is_realtime or isRealtime both fill isRealtime, and whole
        // numbers stored as Long still land in the Double busDistance.
        val parsed = Gson().fromJson(Gson().toJsonTree(map), StopArrival::class.java)
        // Gson can store null in a non-null Kotlin property when the map holds null for that key,
        // so the elvis puts back the empty default.
        trip = parsed.trip ?: Trip()
        arrivalTime = parsed.arrivalTime
        realTimeText = parsed.realTimeText
        isRealtime = parsed.isRealtime
        isFeedbackButton = parsed.isFeedbackButton
        // Same guard for both arrival lists, which stay empty rather than null.
        nextRealtimeArrivals = parsed.nextRealtimeArrivals ?: ArrayList()
        nextScheduledArrivals = parsed.nextScheduledArrivals ?: ArrayList()
        busDistance = parsed.busDistance
        reportsAffected = parsed.reportsAffected
    }

    companion object {
        @JvmField val CREATOR = GsonCreator(StopArrival::class.java)
    }
}

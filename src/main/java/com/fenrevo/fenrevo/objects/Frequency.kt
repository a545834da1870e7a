/*
 * Holds one GTFS frequency row. Gson reads either the camelCase or the snake_case key of each
 * field, and the object crosses a Parcel as that same Gson JSON text.
 */
package com.fenrevo.fenrevo.objects

import com.google.gson.annotations.SerializedName

/** A GTFS frequency: a bus every [headwaySecs] between [startTime] and [endTime] ("HH:mm:ss"). */
class Frequency(
    @SerializedName(value = "serviceId", alternate = ["service_id"]) var serviceId: String? = null,
    @SerializedName(value = "startTime", alternate = ["start_time"]) var startTime: String? = null,
    @SerializedName(value = "endTime", alternate = ["end_time"]) var endTime: String? = null,
    @SerializedName(value = "headwaySecs", alternate = ["headway_secs"]) var headwaySecs: Double = 0.0
) : GsonParcelable() {
    companion object {
        /**
         * Android finds Parcelable creators through a static CREATOR field, so JvmField exposes it
         * as one; it rebuilds a Frequency from the JSON string in the Parcel.
         */
        @JvmField val CREATOR = GsonCreator(Frequency::class.java)
    }
}

/*
 * Holds one transit stop, filled from JSON, from one end of a `Leg`, from explicit fields, or from
 * a `Parcel`. kotlinx serialization reads the snake_case names, and Gson reads camelCase names
 * with snake_case alternates. The `Parcel` constructor must read fields in exactly the order
 * `writeToParcel` writes them. Coordinates stay as text until `latLng` parses them. Equality and
 * hashing use only latitude text, longitude text and `stopId`, so stops whose names differ but
 * whose coordinates and id match are equal.
 */
package com.fenrevo.fenrevo.objects

import android.os.Parcel
import android.os.Parcelable
import androidx.core.os.ParcelCompat
import com.google.android.gms.maps.model.LatLng
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Stop(
    @SerialName("stop_lat")
    @SerializedName(value = "stopLat", alternate = ["stop_lat"])
    var stopLat: String? = null,
    @SerialName("stop_lon")
    @SerializedName(value = "stopLon", alternate = ["stop_lon"])
    var stopLon: String? = null,
    @SerialName("stop_name")
    @SerializedName(value = "stopName", alternate = ["stop_name"])
    var stopName: String? = null,
    var stopOrder: Int = 0,
    @SerialName("stop_id")
    @SerializedName(value = "stopId", alternate = ["stop_id"])
    var stopId: String? = null,
    @SerialName("dedicated_stop_gps_code")
    @SerializedName(value = "dedicatedStopGpsCode", alternate = ["dedicated_stop_gps_code"])
    var dedicatedStopGpsCode: String? = null,
    @SerialName("dedicated_route_gps_code")
    @SerializedName(value = "dedicatedRouteGpsCode", alternate = ["dedicated_route_gps_code"])
    var dedicatedRouteGpsCode: String? = null,
    @SerialName("transport_type")
    @SerializedName(value = "transportType", alternate = ["transport_type"])
    var transportType: TransportType? = null,
    @SerialName("has_time")
    @SerializedName(value = "hasTime", alternate = ["has_time"])
    private var hasTime: Boolean = false,
    var transfers: ArrayList<@Contextual JsonObject> = ArrayList(),
    var number: Int = 0,
    var isAnimate: Boolean = false,
    var isNearby: Boolean = false,
    var affected: Boolean = false,
    var arrivals: ArrayList<StopArrival>? = ArrayList()
) : Parcelable, Comparable<Stop> {

    // useEndPoint false takes the leg's start point, true its end point.
    constructor(leg: Leg, useEndPoint: Boolean, transportType: TransportType?) : this() {
        // Coordinates are stored as their decimal text, so latLng parses them back.
        val legPoint = if (!useEndPoint) leg.from else leg.to
        this.stopLat = legPoint.lat.toString()
        this.stopLon = legPoint.lon.toString()
        this.stopName = legPoint.name
        this.stopId = legPoint.stopId
        this.transportType = transportType
        this.affected = legPoint.affected
    }

    /**
     * Builds a fresh `TransportType` from the id, name and label. The dedicated GPS codes stay
     * null, and `isAnimate` and `isNearby` stay false.
     */
    constructor(
        stopLat: String?,
        stopLon: String?,
        stopName: String?,
        stopOrder: Int,
        stopId: String?,
        transportTypeId: Int,
        transportationTypeName: String,
        transportTypeLabel: String?,
        hasTime: Boolean,
        transfers: ArrayList<JsonObject>,
        number: Int,
        affected: Boolean,
        arrivals: ArrayList<StopArrival>?
    ) : this() {
        this.stopLat = stopLat
        this.stopLon = stopLon
        this.stopName = stopName
        this.stopOrder = stopOrder
        this.stopId = stopId
        this.transportType = TransportType(transportTypeId, transportationTypeName, transportTypeLabel)
        this.hasTime = hasTime
        this.transfers = transfers
        this.number = number
        this.affected = affected
        this.arrivals = arrivals
    }

    /**
     * Reads fields in the same order `writeToParcel` writes them; adding, removing or reordering a
     * field on one side without the other shifts every later read.
     */
    constructor(parcel: Parcel) : this() {
        stopLat = parcel.readString()
        stopLon = parcel.readString()
        stopName = parcel.readString()
        stopOrder = parcel.readInt()
        stopId = parcel.readString()
        dedicatedStopGpsCode = parcel.readString()
        dedicatedRouteGpsCode = parcel.readString()
        transportType = ParcelCompat.readParcelable(parcel, TransportType::class.java.classLoader, TransportType::class.java)
        // Booleans travel as one byte, and any nonzero byte reads as true.
        hasTime = parcel.readByte() != 0.toByte()
        // transfers are parcelled as the JSON text of the list
        transfers = wrapArrayList(JsonParser.parseString(parcel.readString()) as JsonArray)
        number = parcel.readInt()
        isAnimate = parcel.readByte() != 0.toByte()
        isNearby = parcel.readByte() != 0.toByte()
        affected = parcel.readByte() != 0.toByte()
        // The arrivals are read into a fresh list, so `arrivals` is never null after unparcelling;
        // a null list written by `writeList` comes back empty.
        val arrivalList = ArrayList<StopArrival>()
        ParcelCompat.readList(parcel, arrivalList, StopArrival::class.java.classLoader, StopArrival::class.java)
        arrivals = arrivalList
    }

    /**
     * Every pair of stops compares equal, so a stable sort by this ordering leaves the input order
     * unchanged.
     */
    override fun compareTo(other: Stop): Int = 0

    /**
     * Null if either coordinate is null. Text such as "52.37" parses to 52.37, while non-numeric
     * text throws `NumberFormatException`.
     */
    val latLng: LatLng?
        get() {
            val lat = stopLat
            val lon = stopLon
            return if (lat != null && lon != null) LatLng(lat.toDouble(), lon.toDouble()) else null
        }

    /**
     * Compares coordinate text, not numbers, so "52.3" and "52.30" make different stops.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is Stop) {
            stopLat == other.stopLat && stopLon == other.stopLon && stopId == other.stopId
        } else false
    }

    /**
     * Hashes the same three fields `equals` compares, with a null field counting as 0, so equal
     * stops share a hash.
     */
    override fun hashCode(): Int {
        var result = stopLat?.hashCode() ?: 0
        result = 31 * result + (stopLon?.hashCode() ?: 0)
        result = 31 * result + (stopId?.hashCode() ?: 0)
        return result
    }

    /**
     * Reads `latLng`, so this throws on non-numeric coordinate text. The dedicated GPS codes are
     * left out.
     */
    override fun toString(): String {
        return "Stop(stopLat=$stopLat, stopLng=$stopLon, stopName=$stopName, stopOrder=$stopOrder, " +
                "stopId=$stopId, transportationType=$transportType, hasTime=$hasTime, transfers=$transfers, " +
                "number=$number, isAnimate=$isAnimate, isNearby=$isNearby, affected=$affected, " +
                "arrivals=$arrivals,latLng=$latLng)"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(stopLat)
        parcel.writeString(stopLon)
        parcel.writeString(stopName)
        parcel.writeInt(stopOrder)
        parcel.writeString(stopId)
        parcel.writeString(dedicatedStopGpsCode)
        parcel.writeString(dedicatedRouteGpsCode)
        parcel.writeParcelable(transportType, flags)
        parcel.writeByte(if (hasTime) 1 else 0)
        // A list of `JsonObject` prints as JSON array text, for example "[{...}, {...}]", and an
        // empty list prints as "[]"; the `Parcel` constructor parses this text back.
        parcel.writeString(transfers.toString())
        parcel.writeInt(number)
        parcel.writeByte(if (isAnimate) 1 else 0)
        parcel.writeByte(if (isNearby) 1 else 0)
        parcel.writeByte(if (affected) 1 else 0)
        parcel.writeList(arrivals)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Stop> {
        /**
         * `asJsonObject` throws `IllegalStateException` if any element of the array is not a JSON
         * object.
         */
        private fun wrapArrayList(array: JsonArray): ArrayList<JsonObject> {
            val jsonObjectList = ArrayList<JsonObject>()
            for (elem in array) {
                jsonObjectList.add(elem.asJsonObject)
            }
            return jsonObjectList
        }

        override fun createFromParcel(parcel: Parcel): Stop = Stop(parcel)

        /**
         * The `Parcelable` contract requires this array to start out all null.
         */
        override fun newArray(size: Int): Array<Stop?> = arrayOfNulls(size)
    }
}

package com.fenrevo.fenrevo.objects

import org.json.JSONObject
import java.time.Instant

/** A bike-share station of a CityBikes network; also a row of the results list (transport type 5). */
class CityBikesStation() : SearchResult() {
    var stationId: String? = null
    var name: String? = null
    var address: String? = null
    var lat: Double = 0.0
    var lng: Double = 0.0
    var bikesAvailable: Int = 0
    var docksAvailable: Int = 0
    var lastReported: Long = 0
    var transportationTypeId: Int = 5

    /** From a station of `networks/{id}` (id, name, latitude, longitude, free_bikes, empty_slots, timestamp, extra). */
    constructor(station: JSONObject) : this() {
        val extra = station.optJSONObject("extra")
        stationId = station.optString("id")
        name = station.optString("name")
        address = extra?.optString("address")?.ifEmpty { null }
        lat = station.optDouble("latitude")
        lng = station.optDouble("longitude")
        bikesAvailable = station.optInt("free_bikes")
        docksAvailable = station.optInt("empty_slots")
        lastReported = extra?.optLong("last_updated", 0)?.takeIf { it > 0 }?.times(1000)
            ?: try { Instant.parse(station.optString("timestamp")).toEpochMilli() } catch (e: Exception) { 0 }
    }

    companion object {
        @JvmField val CREATOR = GsonCreator(CityBikesStation::class.java)
    }
}

package com.fenrevo.fenrevo.objects

import android.os.Parcelable

/** What is loaded for the current city, kept for the whole app. */
class CityData private constructor() {
    var config: ConfigCiudad? = null
    var ads: ArrayList<Parcelable>? = null
    var bikeStations: ArrayList<Parcelable>? = null
    var customMarkersProperties: List<CustomMarkerProperties>? = null

    /** Custom origin/destination markers need both entries (0 = origin, 1 = destination). */
    val customMarkersEnabled: Boolean get() = (customMarkersProperties?.size ?: 0) >= 2

    class CustomMarkerProperties(
        var uri: String? = null,
        var height: Int = 0,
        var width: Int = 0,
        var anchorX: Float = 0f,
        var anchorY: Float = 0f
    )

    fun initialize(config: ConfigCiudad) {
        this.config = config
    }

    companion object {
        // Kotlin callers use both `instance` and `getInstance()`; Java calls getInstance().
        @get:JvmName("instanceValue")
        val instance: CityData = CityData()

        @JvmStatic
        fun getInstance(): CityData = instance
    }
}

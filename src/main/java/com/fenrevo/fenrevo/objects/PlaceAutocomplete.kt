package com.fenrevo.fenrevo.objects

import android.content.Context
import android.location.Geocoder
import com.amplifyframework.geo.location.models.AmazonLocationPlace
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.libraries.places.api.model.AutocompletePrediction
import org.json.JSONObject

/**
 * A place suggested while typing an address (Google, HERE, Photon, Amazon, saved places or history).
 * [distance] is in km (-1 = unknown); [location] may be missing until [completePlaceDetails].
 */
class PlaceAutocomplete() : GsonParcelable(), Comparable<PlaceAutocomplete> {
    var name: String? = null
    var street: String? = null
    var housenumber: String? = null
    var city: String? = null
    var state: String? = null
    var category: String? = null
    var placeId: String? = null
    var remoteId: String? = null
    var provider: String? = null
    var location: LatLng? = null
    var distance: Float = -1f
    var fromHistory: Boolean = false
    var moreButton: Boolean = false

    constructor(prediction: AutocompletePrediction, provider: String?) : this() {
        name = prediction.getPrimaryText(null).toString()
        street = prediction.getSecondaryText(null).toString()
        placeId = prediction.placeId
        this.provider = provider
        prediction.distanceMeters?.let { distance = it / 1000f }
    }

    /** A HERE result (title, vicinity, position [lat, lng], distance in m) or a Photon GeoJSON feature. */
    constructor(o: JSONObject, isFirstRun: Boolean, provider: String?) : this() {
        this.provider = provider
        val geometry = o.optJSONObject("geometry")
        if (geometry != null) {
            val props = o.optJSONObject("properties") ?: JSONObject()
            name = props.optString("name").ifEmpty { null }
            street = props.optString("street").ifEmpty { null }
            housenumber = props.optString("housenumber").ifEmpty { null }
            city = props.optString("city").ifEmpty { null }
            state = props.optString("state").ifEmpty { null }
            category = props.optString("osm_value").ifEmpty { null }
            placeId = props.opt("osm_id")?.toString()
            val c = geometry.optJSONArray("coordinates")
            if (c != null && c.length() >= 2) location = LatLng(c.getDouble(1), c.getDouble(0))
        } else {
            name = o.optString("title").ifEmpty { null }
            street = o.optString("vicinity").replace("<br/>", ", ").ifEmpty { null }
            val p = o.optJSONArray("position")
            if (p != null && p.length() >= 2) location = LatLng(p.getDouble(0), p.getDouble(1))
            if (o.has("distance")) distance = (o.optDouble("distance") / 1000).toFloat()
        }
    }

    constructor(place: AmazonLocationPlace) : this() {
        name = place.label
        street = place.street
        provider = "amazon_location"
        location = LatLng(place.coordinates.latitude, place.coordinates.longitude)
    }

    /** Finds the position of a place that came without one (by its text, with the platform geocoder). */
    fun completePlaceDetails(context: Context): Task<PlaceAutocomplete> {
        if (location != null) return Tasks.forResult(this)
        return Tasks.call(ModelsSQLite.executor) {
            @Suppress("DEPRECATION")
            val found = try {
                Geocoder(context).getFromLocationName(listOfNotNull(name, street).joinToString(", "), 1)
            } catch (e: Exception) {
                null
            }
            found?.firstOrNull()?.let { location = LatLng(it.latitude, it.longitude) }
            this
        }
    }

    override fun compareTo(other: PlaceAutocomplete): Int = distance.compareTo(other.distance)

    override fun equals(other: Any?): Boolean =
        other is PlaceAutocomplete && name == other.name && street == other.street && location == other.location

    override fun hashCode(): Int = listOf(name, street, location).hashCode()

    /** The name shown and kept in the search history. */
    override fun toString(): String = name ?: listOfNotNull(street, housenumber).joinToString(" ")

    companion object {
        @JvmField val CREATOR = GsonCreator(PlaceAutocomplete::class.java)
    }
}

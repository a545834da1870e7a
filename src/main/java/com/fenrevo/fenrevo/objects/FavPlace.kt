package com.fenrevo.fenrevo.objects

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.GeoPoint
import com.google.gson.Gson

/**
 * A place the user saved: type "home", "work", "saved_place" (or a placeholder type). Sorting
 * puts home, then work, then the others, with the "add place" placeholder last.
 */
class FavPlace(
    id: String?,
    var name: String?,
    location: GeoPoint?,
    var cityId: Int,
    type: String?,
    address: String?
) : GsonParcelable(), Comparable<FavPlace> {
    var id: String = id ?: ""
    /** A place the user named has no type of its own (MapsActivity.saveFavPlace): it is a saved place. */
    var type: String? = type ?: "saved_place"
    var location: GeoPoint = location ?: GeoPoint(0.0, 0.0)
    var address: String = address ?: ""
    var timestamp: Long = 0
    var placeId: String? = null
    var isAnimate: Boolean = false

    // Callers build it with three argument orders; these two take the other orders.
    constructor(id: String?, name: String?, location: GeoPoint?, address: String?, type: String?, timestamp: Long) :
            this(id, name, location, 0, type, address) { this.timestamp = timestamp }

    constructor(name: String?, address: String?, location: GeoPoint?, id: String?, type: String?, placeId: String?) :
            this(id, name, location, 0, type, address) { this.placeId = placeId }

    /** From a document of the user's saved places (Firestore). */
    constructor(doc: DocumentSnapshot) : this(doc.id, doc.getString("name"), doc.getGeoPoint("location"),
        doc.getLong("city_id")?.toInt() ?: 0, doc.getString("type"), doc.getString("address"))

    val latLng: LatLng get() = LatLng(location.latitude, location.longitude)

    /** The fields of a document of the user's saved places, as the document constructor reads them. */
    fun toMap(): HashMap<String, Any?> =
        hashMapOf("name" to name, "location" to location, "city_id" to cityId, "type" to type, "address" to address)

    private fun rank(): Int = when (type) { "home" -> 0; "work" -> 1; "add_place_placeholder" -> 3; else -> 2 }

    override fun compareTo(other: FavPlace): Int = rank().compareTo(other.rank())

    override fun equals(other: Any?): Boolean =
        other is FavPlace && id == other.id && type == other.type && location == other.location

    override fun hashCode(): Int = listOf(id, type, location).hashCode()

    companion object {
        @JvmField val CREATOR = GsonCreator(FavPlace::class.java)

        /** The places saved on this device for the city of [config]. */
        @JvmStatic
        fun getFavPlacesFromSQLite(context: Context, config: ConfigCiudad?): Task<ArrayList<FavPlace>> =
            Tasks.call(ModelsSQLite.executor) {
                val json = ModelsSQLite.get(context).readJson("fav_places", (config?.cityId ?: 0).toString(), null)
                ArrayList(json.map { Gson().fromJson(it, FavPlace::class.java) })
            }

        /** Saves a place on this device for the current city (keyed by type, or by position for other places). */
        @JvmStatic
        fun saveFavPlace(address: String?, latLng: LatLng, type: String?, name: String?, context: Context): Task<FavPlace> =
            Tasks.call(ModelsSQLite.executor) {
                val cityId = CityData.instance.config?.cityId ?: 0
                val key = type ?: "${latLng.latitude},${latLng.longitude}"
                val place = FavPlace(key, name, GeoPoint(latLng.latitude, latLng.longitude), cityId, type ?: "saved_place", address)
                place.timestamp = System.currentTimeMillis()
                ModelsSQLite.get(context).insertJson("fav_places", key, Gson().toJson(place), cityId.toString())
                place
            }
    }
}

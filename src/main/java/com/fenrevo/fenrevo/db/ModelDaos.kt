package com.fenrevo.fenrevo.db

import android.content.Context
import app.places.SavedPlace
import com.fenrevo.fenrevo.objects.FavPlace
import com.fenrevo.fenrevo.objects.ModelsSQLite
import com.fenrevo.fenrevo.objects.Route
import com.google.gson.Gson

/** Favourite places of the models' local cache (table fav_places, keyed by the place's id). */
class FavPlaceDao(private val context: Context) {
    /** The places kept on this device for the city [cityId] (MapsActivity.loadFavPlaceTask, for a guest). */
    fun getById(cityId: Int): List<SavedPlace> =
        ModelsSQLite.get(context).readJson("fav_places", cityId.toString(), null).map { json ->
            val place = Gson().fromJson(json, FavPlace::class.java)
            SavedPlace().apply {
                id = place.id; name = place.name; address = place.address; placeId = place.placeId
                latitude = place.location.latitude; longitude = place.location.longitude
                type = place.type; timestamp = place.timestamp
            }
        }

    fun deleteById(id: String?) {
        if (id != null) ModelsSQLite.get(context).delete("fav_places", id, null)
    }
}

/** Favourite routes of the models' local cache (table fav_routes, grouped by city). */
class FavRouteDao(private val context: Context) {
    fun getByCity(cityId: String): List<Route> =
        ModelsSQLite.get(context).readJson("fav_routes", cityId, null).mapNotNull { json ->
            json?.let { Gson().fromJson(it, Route::class.java) }
        }
}

/** All favourites (places and routes) kept on this device. */
class FavoriteDao(private val context: Context) {
    fun deleteAll() {
        val db = ModelsSQLite.get(context).writableDatabase
        db.delete("fav_places", null, null)
        db.delete("fav_routes", null, null)
    }
}

/** The models' local cache as a whole (countries, alerts, favourites). */
class CacheDao(private val context: Context) {
    fun deleteAll() {
        val db = ModelsSQLite.get(context).writableDatabase
        for (table in listOf("countries", "alerts", "fav_routes", "fav_places")) db.delete(table, null, null)
    }
}

package app.util

import android.content.Context
import com.fenrevo.fenrevo.db.AppDatabase
import com.google.android.gms.maps.model.LatLng

// Helpers AutocompleteUtils calls by their bare names.

fun getDatabase(context: Context): AppDatabase = AppDatabase.getDatabase(context)

/** Distance in metres between two points. */
fun distanceMeters(from: LatLng, to: LatLng): Double = AppUtils2.distanceBetween(from, to)

/** [text] with the LIKE wildcards (and the escape character itself) escaped by a backslash. */
fun escapeLike(text: String): String = text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")

/** Where the caller is (for crash logs). */
fun getCallerInfo(): String = AppUtils2.getRoute()

object ConnectivityChecker {
    fun isConnected(context: Context?): Boolean = AppUtils2.hasConnection(context)
}

/*
 * Holds a city's service alert, built from a Firestore document and cached as Gson JSON rows in
 * the "alerts" store of ModelsSQLite, keyed by alert id and tagged with the city id. Its identity
 * is the alert id alone, and its natural order puts the latest dateFrom first. The three SQLite
 * helpers run their work on ModelsSQLite.executor and return Play Services Tasks, so callers get
 * results through the Task.
 */
package com.fenrevo.fenrevo.objects

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.GeoPoint
import com.google.gson.Gson
import java.util.Date

/** A service alert of a city (Firestore `alerts`), cached per city in SQLite. Equal when the ids are. */
class Alert(
    var alertId: String? = null,
    var title: String? = null,
    var content: String? = null,
    var alertType: String? = null,
    var alertTypeName: String? = null,
    var icon: String? = null,
    var pictureUri: String? = null,
    var link: String? = null,
    var address: String? = null,
    var provisionalRoute: String? = null,
    var cityId: String? = null,
    var location: GeoPoint = GeoPoint(0.0, 0.0),
    var dateFrom: Date = Date(0),
    var dateTo: Date = Date(0),
    var affectedLines: List<Map<String, Any?>>? = null
) : GsonParcelable(), java.io.Serializable, Comparable<Alert> {

    /**
     * A string date_from is never passed to getDate and ends as Date(0). alert_type and city_id go
     * through toString, so numbers and strings both become text. The as? cast only checks that
     * affected_lines is a List; the maps inside are not checked.
     */
    @Suppress("UNCHECKED_CAST")
    constructor(doc: DocumentSnapshot) : this(
        doc.id, doc.getString("title"), doc.getString("content"), doc.get("alert_type")?.toString(),
        doc.getString("alert_type_name"), doc.getString("icon"), doc.getString("picture_uri"), doc.getString("link"),
        doc.getString("address"), doc.getString("provisional_route"), doc.get("city_id")?.toString(),
        doc.getGeoPoint("location") ?: GeoPoint(0.0, 0.0),
        doc.get("date_from").let { if (it is String) null else doc.getDate("date_from") } ?: Date(0),
        doc.getDate("date_to") ?: Date(0), doc.get("affected_lines") as? List<Map<String, Any?>>
    )

    /**
     * Two alerts whose ids are both null count as equal and both hash to 0.
     */
    override fun equals(other: Any?): Boolean = other is Alert && other.alertId == alertId

    override fun hashCode(): Int = alertId?.hashCode() ?: 0

    /** The newest alert first. */
    override fun compareTo(other: Alert): Int = other.dateFrom.compareTo(dateFrom)

    companion object {
        @JvmField val CREATOR = GsonCreator(Alert::class.java)

        @JvmStatic
        fun loadAlertsSQLite(context: Context, cityId: String): Task<List<Alert>> = Tasks.call(ModelsSQLite.executor) {
            ModelsSQLite.get(context).readJson("alerts", cityId, null).map { Gson().fromJson(it, Alert::class.java) }
        }

        @JvmStatic
        fun deleteAlertsSQLite(context: Context, cityId: String): Task<Boolean> = Tasks.call(ModelsSQLite.executor) {
            ModelsSQLite.get(context).delete("alerts", null, cityId)
            true
        }

        @JvmStatic
        fun insertAlertsSQLite(context: Context, alerts: List<Alert>): Task<Boolean> {
            // The list is copied on the calling thread, so changes the caller makes to it after
            // this returns don't change what the executor writes.
            val copy = ArrayList(alerts)
            return Tasks.call(ModelsSQLite.executor) {
                for (a in copy) ModelsSQLite.get(context).insertJson("alerts", a.alertId ?: "", Gson().toJson(a), a.cityId ?: "")
                true
            }
        }
    }
}

package com.fenrevo.fenrevo.objects

import java.util.Date

/** A service alert of a city (Firestore `alerts`), cached per city in SQLite. */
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
    var dateFrom: Date? = null,
    var dateTo: Date? = null,
    var affectedLines: List<Map<String, Any?>>? = null
) : GsonParcelable(), java.io.Serializable {
    companion object {
        @JvmField val CREATOR = GsonCreator(Alert::class.java)
    }
}

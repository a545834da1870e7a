/*
 * Holds one HTML information page of a city. The document constructor uses the document id as
 * cityInfoId and takes cityId from the caller, not from the document.
 */
package com.fenrevo.fenrevo.objects

import com.google.firebase.firestore.DocumentSnapshot

/** An information page of a city (Firestore `cities/{id}/info`), content in HTML. */
class CityInfo(
    var cityInfoId: String? = null,
    var title: String? = null,
    var description: String? = null,
    var content: String? = null,
    var color: String? = null,
    var cityId: String? = null
) : GsonParcelable() {

    constructor(doc: DocumentSnapshot, cityId: String) : this(doc.id, doc.getString("title"),
        doc.getString("description"), doc.getString("content"), doc.getString("color"), cityId)

    companion object {
        @JvmField val CREATOR = GsonCreator(CityInfo::class.java)
    }
}

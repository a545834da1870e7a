package com.fenrevo.fenrevo.objects

import com.google.firebase.firestore.DocumentSnapshot

/** A warning level of the user reports (Firestore), cached as JSON in the prefs. */
class WarningLevel(
    var id: String? = null,
    var name: String? = null,
    var level: Long? = null,
    var color: String? = null
) {
    constructor(doc: DocumentSnapshot) : this(doc.id, doc.getString("name"), doc.getLong("level"), doc.getString("color"))
}

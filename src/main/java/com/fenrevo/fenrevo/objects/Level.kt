package com.fenrevo.fenrevo.objects

import com.google.firebase.firestore.DocumentSnapshot

/** A user level (Firestore `/global/maintenance/levels`): reached at [score] points. */
class Level(
    var id: String? = null,
    var name: String? = null,
    var score: Long? = null
) {
    constructor(doc: DocumentSnapshot) : this(doc.id, doc.getString("name"), doc.getLong("score"))
}

package com.fenrevo.fenrevo.objects

import com.google.firebase.firestore.DocumentSnapshot

/** An action that earns points (Firestore); callers destructure component 1 (id) and 5 (pendingScore). */
data class ActionType(
    var id: String = "",
    var name: String? = null,
    var description: String? = null,
    var score: Long = 0,
    var pendingScore: Long = 0
) {
    constructor(doc: DocumentSnapshot) : this(doc.id, doc.getString("name"), doc.getString("description"),
        doc.getLong("score") ?: 0, doc.getLong("pending_score") ?: 0)
}

package com.fenrevo.fenrevo.objects

import java.util.Date

/** A transport card the user saved (Firestore document id in [id]). */
class Tarjeta(
    var id: String? = null,
    var cardId: String? = null,
    var name: String? = null,
    var balance: Double = 0.0,
    var latestUpdateTime: Date? = null
) : GsonParcelable() {
    companion object {
        @JvmField val CREATOR = GsonCreator(Tarjeta::class.java)
    }
}

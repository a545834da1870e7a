package com.fenrevo.fenrevo.objects

/** A point of a path being edited: coordinates as text, order in the path, times and flags. */
class PuntoRecorrido @JvmOverloads constructor(
    var enabled: Boolean,
    var lat: String,
    var lng: String,
    var order: Int,
    var createdAt: Long,
    var shapeId: String?,
    var updatedAt: Long,
    var original: Boolean,
    var edited: Boolean = false
) : GsonParcelable() {
    companion object {
        @JvmField val CREATOR = GsonCreator(PuntoRecorrido::class.java)
    }
}

package com.fenrevo.fenrevo.objects

/** A route's path (shape) being edited, with the route's name. */
class Recorrido(var shapeId: String?, var routeName: String?) : GsonParcelable() {
    companion object {
        @JvmField val CREATOR = GsonCreator(Recorrido::class.java)
    }
}

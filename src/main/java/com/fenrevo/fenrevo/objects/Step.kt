package com.fenrevo.fenrevo.objects

/** A walking instruction of a leg (trip-planner names). */
class Step(
    var streetName: String? = null,
    var relativeDirection: String? = null,
    var absoluteDirection: String? = null,
    var exit: String? = null
) : GsonParcelable() {
    companion object {
        @JvmField val CREATOR = GsonCreator(Step::class.java)
    }
}

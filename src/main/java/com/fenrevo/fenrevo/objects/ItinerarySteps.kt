/*
 * Describes one ride of a routine's itinerary and serializes it in two ways: Gson, which accepts
 * camelCase or snake_case keys, for Parcel transport, and kotlinx.serialization, whose snake_case
 * SerialName keys make toString a JSON object. Sorting uses only step. Equality and hashing use
 * the four ids plus step and ignore result, so two steps that differ only in their planner result
 * are equal.
 */
package com.fenrevo.fenrevo.objects

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** One ride of a routine's itinerary (step 1, 2, ...) with the planner result it was chosen from. */
@Serializable
class ItinerarySteps(
    @SerialName("route_id") @SerializedName(value = "routeId", alternate = ["route_id"]) var routeId: String? = null,
    @SerialName("shape_id") @SerializedName(value = "shapeId", alternate = ["shape_id"]) var shapeId: String? = null,
    @SerialName("stop_id_from") @SerializedName(value = "stopIdFrom", alternate = ["stop_id_from"]) var stopIdFrom: String? = null,
    @SerialName("stop_id_to") @SerializedName(value = "stopIdTo", alternate = ["stop_id_to"]) var stopIdTo: String? = null,
    var step: Int = 0,
    var result: CommonResult? = null
) : GsonParcelable(), Comparable<ItinerarySteps>, java.io.Serializable {

    /**
     * Steps with the same number compare as 0 even when their routes differ, so sorting alone does
     * not separate them.
     */
    override fun compareTo(other: ItinerarySteps): Int = step.compareTo(other.step)

    override fun equals(other: Any?): Boolean = other is ItinerarySteps && routeId == other.routeId &&
            shapeId == other.shapeId && stopIdFrom == other.stopIdFrom && stopIdTo == other.stopIdTo && step == other.step

    /**
     * Hashes the same five values that equals compares, so equal steps always share a hash.
     */
    override fun hashCode(): Int = listOf(routeId, shapeId, stopIdFrom, stopIdTo, step).hashCode()

    override fun toString(): String = json.encodeToString(serializer(), this)

    /** The step without its planner result, for analytics events. */
    fun toStringToSendEvent(): String = json.encodeToString(serializer(), ItinerarySteps(routeId, shapeId, stopIdFrom, stopIdTo, step))

    companion object {
        @JvmField val CREATOR = GsonCreator(ItinerarySteps::class.java)
        // encodeDefaults = true also writes fields still at their defaults, such as step 0 or a
        // null result, so every key appears in the JSON.
        private val json = Json { encodeDefaults = true }
    }
}

/*
 * Describes a transport mode of a city, read from JSON by kotlinx.serialization or Gson, with
 * identity reduced to transportTypeId.
 */
package com.fenrevo.fenrevo.objects

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A city's mode of transport; two types are equal when their ids are (`contains(TransportType(5, ...))`). */
@Serializable
class TransportType(
    @SerialName("transport_type_id")
    @SerializedName(value = "transportTypeId", alternate = ["transport_type_id"])
    var transportTypeId: Int = 0,
    var name: String? = null,
    var color: String? = null,
    var icon: String? = null,
    @SerialName("flat_icon")
    @SerializedName(value = "flatIcon", alternate = ["flat_icon"])
    var flatIcon: String? = null,
    @SerialName("third_party_search")
    @SerializedName(value = "thirdPartySearch", alternate = ["third_party_search"])
    var thirdPartySearch: Boolean = false,
    @SerialName("route_type")
    @SerializedName(value = "routeType", alternate = ["route_type"])
    var routeType: Int? = null,
    var label: String? = null
) : GsonParcelable(), java.io.Serializable {

    /**
     * Builds a type from id, name and label alone; color, icon, flatIcon and routeType are null
     * and thirdPartySearch is false.
     */
    constructor(transportTypeId: Int, name: String, label: String?) :
            this(transportTypeId, name, null, null, null, false, null, label)

    /**
     * Name, color and the other fields are ignored, so an object built with the short constructor
     * matches a fully loaded one with the same id.
     */
    override fun equals(other: Any?): Boolean = other is TransportType && other.transportTypeId == transportTypeId

    /**
     * Using the id keeps hashCode consistent with equals in hash sets and maps.
     */
    override fun hashCode(): Int = transportTypeId

    companion object {
        @JvmField val CREATOR = GsonCreator(TransportType::class.java)
    }
}
